/*
 * Host stand-in for the parts of the device that Robolectric lacks on the VPN path: a Wi-Fi
 * network on this machine's loopback interface (its connections reach host.Internet through the
 * JVM's proxy setting), the VPN network that VpnService.Builder.establish brings up over a real
 * descriptor (its connections go through the outbound server the engine stand-in runs with, which
 * is told of each; the connectivity service knows their owner uid), a few installed launcher apps,
 * one back camera with a flash whose preview frames show the picture put in front of it, a
 * document picker that hands back a picked file, and
 * the system's delivery of started services to their instances, its job scheduler's runs, its
 * download service and the system UI's opening of the screen a tile asks for. The app's native
 * library folder holds libTor.so, which runs the Tor stand-in host.Tor. Tests and the start
 * command list the shadows below in their Robolectric config and call start() first, run() while
 * they wait.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.quicksettings.TileService;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.android.internal.net.VpnConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    static int nextNetwork = 100, startId;
    /** The scheduled jobs by id: when each is due, its attempts so far, and its service while it runs. */
    static final Map<Integer, Job> jobs = new HashMap<>();
    record Job(long due, int attempts, JobService running) {}
    /** The launcher apps installed beside this one: package and label. */
    static final String[][] APPS = {{"org.telegram.messenger", "Telegram"}, {"com.whatsapp", "WhatsApp"}, {"org.example.notes", "Notes"}};
    /** The owner uid of each connection made on the device's networks, by protocol, local and remote address. */
    static final Map<List<Object>, Integer> connections = new ConcurrentHashMap<>();
    static int nextPort = 40000, nextDocument;
    /** The picture in front of the camera, or null, and its preview frame once made. */
    static java.awt.image.BufferedImage scene;
    static byte[] frame;

    public static void start() throws Exception {
        DeviceKeyStore.install();
        Internet.start();
        services.clear();
        jobs.clear();
        File library = new File(System.getProperty("java.io.tmpdir"), "native-" + ProcessHandle.current().pid());
        library.mkdirs();
        library.deleteOnExit();
        File tor = new File(library, "libTor.so");
        Files.writeString(tor.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
            + System.getProperty("java.class.path") + "' -Dtor.exit=" + Internet.data.getString("tor_exit") + ":" + Internet.torExit + " host.Tor \"$@\"\n");
        tor.setExecutable(true);
        tor.deleteOnExit();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = library.getPath();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        scene = null;
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        for (int i = 0; i < APPS.length; i++) {
            PackageInfo app = new PackageInfo();
            app.packageName = APPS[i][0];
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = APPS[i][0];
            app.applicationInfo.nonLocalizedLabel = APPS[i][1];
            app.applicationInfo.uid = 10100 + i;
            packages.installPackage(app);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = APPS[i][0];
            launcher.activityInfo.name = APPS[i][0] + ".Main";
            launcher.activityInfo.applicationInfo = app.applicationInfo;
            packages.addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        }
        ConnectivityManager manager = manager();
        shadowOf(manager).clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).addNetwork(wifi, info);
        shadowOf(manager).setActiveNetworkInfo(info);
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        link.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        link.addDnsServer(InetAddress.getLoopbackAddress());
        link.setMtu(1500);
        shadowOf(manager).setLinkProperties(wifi, link);
    }

    static ConnectivityManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    static NetworkCapabilities capabilities(int transport, int... extra) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (int capability : extra) shadowOf(capabilities).addCapability(capability);
        return capabilities;
    }

    /**
     * Hands each started service intent to its service, created on its first start, as the system
     * does; a service that stopped itself is destroyed and created anew on its next start.
     */
    public static void run() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            destroyStopped();
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                    services.put(component.getClassName(), controller);
                }
                controller.get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        destroyStopped();
        runJobs();
        Camera camera = Lens.opened;
        if (scene != null && camera != null && shadowOf(camera).isPreviewing()) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (frame == null || frame.length != size.width * size.height * 3 / 2) frame = frame(size);
            shadowOf(camera).invokePreviewCallback(frame);
        }
    }

    /** Destroys each service that stopped itself, as the system does before a later start reaches it. */
    static void destroyStopped() {
        services.values().removeIf(controller -> {
            ShadowService service = shadowOf(controller.get());
            if (!service.isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
    }

    /** The scene as an NV21 frame of the given size: its luminance, centred at half the shorter side, on white. */
    static byte[] frame(Camera.Size size) {
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        int side = Math.min(size.width, size.height) / 2, left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) {
                boolean inside = x >= left && x < left + side && y >= top && y < top + side;
                int rgb = inside ? scene.getRGB((x - left) * scene.getWidth() / side, (y - top) * scene.getHeight() / side) : -1;
                frame[y * size.width + x] = (byte) (((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000);
            }
        return frame;
    }

    /**
     * Puts the picture in the file in front of the camera: from now on each run gives the preview
     * one frame of it (NV21 at the camera's preview size). The preview's TextureView gets its
     * surface, which Robolectric never makes available.
     */
    public static void camera(View screen, File picture) throws IOException {
        scene = javax.imageio.ImageIO.read(picture);
        frame = null;
        if (scene == null) throw new IOException("not an image: " + picture);
        TextureView preview = find(screen, TextureView.class);
        if (preview == null || preview.getSurfaceTextureListener() == null) return;
        SurfaceTexture surface = new SurfaceTexture(false);
        ReflectionHelpers.setField(preview, "mSurface", surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview.getWidth(), preview.getHeight());
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The document picker hands back the picked file under a document address of its own. */
    public static Uri document(File picked) {
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + ++nextDocument);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(document, () -> {
            try { return new FileInputStream(picked); } catch (IOException gone) { throw new UncheckedIOException(gone); }
        });
        return document;
    }

    /**
     * The system's job scheduler: a job runs on its service once its minimum latency has passed;
     * when it finishes asking for a retry it runs again after its backoff, doubled each time for
     * an exponential policy, and otherwise it is done.
     */
    static void runJobs() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        long now = SystemClock.elapsedRealtime();
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            Job job = jobs.computeIfAbsent(info.getId(), id -> new Job(now + info.getMinLatencyMillis(), 0, null));
            if (job.running() != null && shadowOf(job.running()).getIsJobFinished()) {
                if (!shadowOf(job.running()).getIsRescheduleNeeded()) {
                    scheduler.cancel(info.getId());
                    jobs.remove(info.getId());
                    continue;
                }
                long backoff = info.getInitialBackoffMillis()
                    << (info.getBackoffPolicy() == JobInfo.BACKOFF_POLICY_EXPONENTIAL ? job.attempts() - 1 : 0);
                jobs.put(info.getId(), job = new Job(now + backoff, job.attempts(), null));
            }
            if (job.running() != null || now < job.due()) continue;
            try {
                JobService service = Robolectric.buildService(Class.forName(info.getService().getClassName())
                    .asSubclass(JobService.class)).create().get();
                jobs.put(info.getId(), new Job(job.due(), job.attempts() + 1, service));
                service.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user allows the VPN on the consent screen the activity opened; the system keeps it. */
    public static void consent(Activity activity) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) return;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /** The service instance running for the class, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * A VPN network comes up on a descriptor of its own; the previous one goes down. Addresses
     * given as text are read as the system does (the JVM lacks its parseNumericAddress), and apps
     * are looked up in the package manager the app sees.
     */
    @Implements(VpnService.Builder.class)
    public static class Tunnel {
        static Network network;
        /** The established tunnel's configuration (addresses, allowed and disallowed apps), as the system keeps it. */
        public static VpnConfig config;
        @RealObject VpnService.Builder builder;

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) throws IOException {
            return builder.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation protected VpnService.Builder addRoute(String address, int prefix) throws IOException {
            return builder.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation protected VpnService.Builder addDnsServer(String address) throws IOException {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        /** An app to allow or disallow must be installed, as the system's package manager says. */
        @Implementation protected void verifyApp(String app) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(app, 0);
        }

        @Implementation protected ParcelFileDescriptor establish() throws IOException {
            ConnectivityManager manager = manager();
            if (network != null) shadowOf(manager).removeNetwork(network);
            File device = File.createTempFile("tun", null);
            device.deleteOnExit();
            network = ShadowNetwork.newInstance(nextNetwork++);
            shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities capabilities = capabilities(NetworkCapabilities.TRANSPORT_VPN);
            capabilities.setOwnerUid(android.os.Process.myUid());
            shadowOf(manager).setNetworkCapabilities(network, capabilities);
            config = ReflectionHelpers.getField(builder, "mConfig");
            config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
            return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The system lets each socket the service protects bypass its VPN. */
    @Implements(VpnService.class)
    public static class Vpn extends ShadowVpnService {
        @Implementation protected boolean protect(int socket) {
            return socket >= 0;
        }
    }

    /**
     * The Wi-Fi network's connections go out as the JVM's own; the VPN network's go through the
     * engine's outbound server: an HTTP CONNECT relay for a node, SOCKS for the Tor reserve.
     */
    @Implements(Network.class)
    public static class Net extends ShadowNetwork {
        @Implementation protected URLConnection openConnection(URL url) throws IOException {
            if (getNetId() != (Tunnel.network == null ? -1 : shadowOf(Tunnel.network).getNetId())) return url.openConnection();
            InetSocketAddress outbound = mobile.Mobile.outbound();
            if (outbound == null) throw new ConnectException("no tunnel");
            InetSocketAddress local = new InetSocketAddress(Tunnel.config.addresses.get(0).getAddress(), nextPort++);
            InetSocketAddress remote = new InetSocketAddress(InetAddress.getByAddress(url.getHost(),
                InetAddress.getLoopbackAddress().getAddress()), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
            connections.put(List.of(android.system.OsConstants.IPPROTO_TCP, local, remote), android.os.Process.myUid());
            mobile.Mobile.carry(android.system.OsConstants.IPPROTO_TCP, local, remote);
            return url.openConnection(new Proxy("socks".equals(mobile.Mobile.type()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP, outbound));
        }

        @Implementation protected InetAddress getByName(String host) throws IOException {
            return InetAddress.getByName(host);
        }
    }

    /**
     * The system's download service: a queued request is fetched from the stand-in internet into
     * its destination file, then reads as finished, its file open at the address the system gives
     * a finished download; a fetch that fails reads as failed.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ShadowRequest queued = Shadow.extract(request);
            queued.setStatus(DownloadManager.STATUS_RUNNING);
            Internet.daemon(() -> {
                File file = new File(queued.getDestination().getPath());
                try (InputStream in = new URL(queued.getUri().toString()).openStream()) {
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Uri done = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id);
                    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(done, () -> {
                        try { return new FileInputStream(file); } catch (IOException gone) { throw new UncheckedIOException(gone); }
                    });
                    queued.setTotalSize(file.length());
                    queued.setBytesSoFar(file.length());
                    queued.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (IOException failed) {
                    queued.setStatus(DownloadManager.STATUS_FAILED);
                }
            }).start();
            return id;
        }
    }

    /** The connectivity service knows the owner uid of the connections made on its networks, and no other. */
    @Implements(ConnectivityManager.class)
    public static class Owners extends ShadowConnectivityManager {
        @Implementation protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            return connections.getOrDefault(List.of(protocol, local, remote), android.os.Process.INVALID_UID);
        }
    }

    /** The camera service: the device's cameras, with the one opened last kept for its frames. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        static volatile Camera opened;

        @Implementation protected static Camera open(int id) {
            return opened = ShadowCamera.open(id);
        }
    }

    /** The system UI opens the screen a quick settings tile asks for. */
    @Implements(TileService.class)
    public static class Tiles extends ShadowTileService {
        @Implementation protected void startActivityAndCollapse(PendingIntent screen) throws PendingIntent.CanceledException {
            screen.send();
        }
    }
}
