/*
 * Keeps a VPN tunnel up from a foreground service. onStartCommand starts one worker thread running
 * loop. The loop fetches a server catalog over the physical network, filters and latency-ranks its
 * profiles, establishes the tunnel interface and hands it to a native engine. It then confirms
 * internet access through the tunnel, health-checks it every few seconds, and fails over to other
 * profiles or a synthesized Tor reserve. Connection state is published through static volatile
 * fields, the notification and a permission-restricted broadcast. shutdown sets stopping and
 * interrupts the worker, whose finally block tears everything down and stops the service.
 */
package ru.zenmenix.meshokvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.quicksettings.TileService;
import android.util.Base64;

import go.Seq;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mobile.Mobile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static volatile fields are written by the worker thread and read elsewhere for status display.
 * Instance fields such as profiles, current, tunnel and tor are mutated inside the worker loop.
 */
public class MeshVpnService extends VpnService {
    /**
     * notifyUi broadcasts ACTION_STATE only within this package and only to receivers holding
     * STATE_PERMISSION.
     */
    static final String ACTION_STATE="ru.zenmenix.meshokvpn.STATE_CHANGED",STATE_PERMISSION="ru.zenmenix.meshokvpn.ltetest.permission.INTERNAL_STATE";
    /**
     * Node id and display name of the profile whose connection was confirmed, kept in
     * connectedLocation.
     */
    record Location(int nodeId,String name){}
    /**
     * running stays true from onStartCommand until loop's finally block. stopping ends the loop.
     * connected becomes true only after the tunnel has been verified, and closeTunnel clears it.
     * connectedAt is an elapsedRealtime timestamp.
     */
    public static volatile boolean running,stopping,connected;public static volatile long connectedAt;public static volatile String connectedProtocol="";
    /**
     * connectedPolicy receives the routing key captured in startProfile once the connection is
     * confirmed, and is cleared on close.
     */
    static volatile Location connectedLocation;static volatile String connectedPolicy="";
    /**
     * -1 means not connected or no latency measurement; otherwise it holds the profile's
     * _latency_ms.
     */
    public static volatile int connectedLatencyMs=-1;
    /**
     * connectingSince is the elapsedRealtime start of the current connecting period and is 0 while
     * connected or stopped. alternativeReachable is true only when a preferred node is set and
     * some other node answered TCP within 5000 ms.
     */
    public static volatile String status="",detail="";static volatile long connectingSince;static volatile boolean alternativeReachable;
    /**
     * worker runs loop, tunnel is the established interface descriptor, and tor is non-null only
     * while a Tor reserve is starting or running.
     */
    Thread worker;ParcelFileDescriptor tunnel;TorReserve tor;
    /**
     * profiles is the filtered, sorted catalog. deferredMeasurements holds profiles whose latency
     * probe is postponed while a remembered route is tried first. firstProfile is that remembered
     * route and is offered once. chosenPhysical is the network the tunnel rides on. lastGrant is
     * when the catalog last loaded. torRetry is the earliest time for the next Tor attempt.
     */
    List<JSONObject> profiles=new ArrayList<>(),deferredMeasurements;JSONObject current,firstProfile;boolean firstSelection=true;boolean needsProxyProfile;volatile Network chosenPhysical;long lastGrant,torRetry;int torFailures;
    /**
     * catalogVault is the secure-store snapshot the catalog was fetched with;
     * SecureStore.unchanged compares against it to detect changed credentials. startPhase names
     * the current startup step for failure reports.
     */
    String catalogVault="",startPhase="prepare";boolean startFailed;
    /**
     * qualityConfirmedAt limits periodic quality reports to one per 5 minutes. setupDuration is
     * how long the live tunnel took to start.
     */
    private long qualityConfirmedAt,setupDuration;private String startingPolicy="";
    /**
     * attemptedNodes holds node ids that failed since the last success or network switch. recovery
     * decides when each profile may be retried and when the catalog is refetched.
     */
    final Set<Integer> attemptedNodes=new HashSet<>();final ReconnectPolicy recovery=new ReconnectPolicy();
    /**
     * Always true, so the Tor conditions in reserveDue and nextProfile always apply.
     */
    static boolean torSupported(){return true;}
    /**
     * A null profile counts as not reserve, so reserve(current) works while disconnected.
     */
    static boolean reserve(JSONObject profile){return profile!=null&&"tor".equals(profile.optString("protocol"));}
    /**
     * The Tor reserve is due only if at least one node has failed, torRetry has passed, and the
     * catalog loaded under 300,000 ms ago with unchanged credentials. No node or protocol may be
     * pinned, the list must be non-empty, and every profile must be on an attempted node or have
     * rank 3. Example: nodes 4 and 7 with attemptedNodes {4}, where node 7's profile has rank 1,
     * is not due.
     */
    boolean reserveDue(long now){return torSupported()&&!attemptedNodes.isEmpty()&&now>=torRetry&&now-lastGrant<300_000&&SecureStore.unchanged(this,catalogVault)&&VpnSettings.prefs(this).getInt("node",0)==0&&VpnSettings.prefs(this).getInt("protocol",0)==0&&profiles.stream().allMatch(profile->attemptedNodes.contains(profile.optInt("node_id"))||ServerLatency.rank(profile)==3)&&!profiles.isEmpty();}
    /**
     * Succeeds only on HTTP 200 with a JSON body whose IsTor is true. Any other status or any
     * exception returns false and records the reason in TorReserve.lastStage.
     */
    boolean torVerified(){boolean ok=false;try{var response=probeFetch("https://check.torproject.org/api/ip");ok=response.status()==200&&new JSONObject(response.body()).optBoolean("IsTor",false);if(!ok)TorReserve.lastStage="Tor · проверка выхода HTTP "+response.status();}catch(Exception e){TorReserve.lastStage="Tor · проверка выхода · "+e.getClass().getSimpleName();}return ok;}
    /**
     * Status and notification text are resolved through Language.context rather than the service's
     * own resources.
     */
    Context strings(){return Language.context(this);}
    /**
     * Asks the quick-settings tile to re-query its state, then sends the package-local broadcast.
     */
    void notifyUi(){TileService.requestListeningState(this,new ComponentName(this,VpnTile.class));sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()),STATE_PERMISSION);}
    /**
     * Notification id 1 is the same id used by startForeground, so this replaces the foreground
     * notification in place.
     */
    void state(int title,int message){status=strings().getString(title);detail=strings().getString(message);getSystemService(NotificationManager.class).notify(1,notification(status));notifyUi();}
    /**
     * Tapping the notification opens MainActivity. The disconnect action delivers the "stop"
     * action back to onStartCommand. Distinct request codes 0 and 1 keep the two PendingIntents
     * separate.
     */
    Notification notification(String text){PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE);PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,MeshVpnService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE);return AndroidCompat.notification(this).setContentTitle("Hive VPN").setContentText(text).setSmallIcon(R.drawable.ic_vpn).setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,strings().getString(R.string.disconnect),stop).build()).build();}
    /**
     * The "vpn" channel must exist before startForeground posts on it. Creating an existing
     * channel again does not add a new one.
     */
    @Override public void onCreate(){super.onCreate();getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn","Hive VPN",NotificationManager.IMPORTANCE_LOW));}
    @Override public int onStartCommand(Intent intent,int flags,int id){
        // A stop request returns START_NOT_STICKY so the system does not restart the service after
        // it stops.
        if(intent!=null&&"stop".equals(intent.getAction())){shutdown();return START_NOT_STICKY;}
        // A repeated start while the worker runs is ignored. Without stored credentials there is
        // nothing to connect with, so the service stops at once.
        if(running)return START_STICKY;if(!SecureStore.hasStored(this)){stopSelf();return START_NOT_STICKY;}
        // Trace and Tor stage text from the previous session are cleared before a new one begins.
        ConnectionTrace.reset();
        TorReserve.lastStage="";
        // stopping must be cleared here, or a loop left stopped by an earlier shutdown would exit
        // on its first check.
        stopping=false;running=true;connectingSince=SystemClock.elapsedRealtime();alternativeReachable=false;status=strings().getString(R.string.connecting);detail=strings().getString(R.string.checking);
        // The service enters the foreground before any network work. The loop runs on its own
        // thread because it blocks on sockets and sleeps.
        startForeground(1,notification(strings().getString(R.string.connecting)));notifyUi();worker=new Thread(this::loop,"hive-vpn");worker.start();return START_STICKY;}
    /**
     * Only https URLs are fetched; anything else raises IOException. With underlying set, the
     * connection opens on the selected physical network instead of the default one.
     */
    String fetch(String raw,boolean underlying)throws Exception{URL url=new URL(raw);if(!url.getProtocol().equals("https"))throw new IOException();
        var connection=(HttpURLConnection)(underlying?underlying().openConnection(url):url.openConnection());
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        connection.setConnectTimeout(6500);connection.setReadTimeout(6500);connection.setInstanceFollowRedirects(false);connection.setUseCaches(false);
        // Any non-200 status becomes HttpFailure carrying the code; loop treats 401, 403 and 404
        // specially.
        try{int status=connection.getResponseCode();if(status!=200)throw new InternetProbe.HttpFailure(status);
            // A body longer than 2,000,000 bytes is rejected instead of parsed.
            try(InputStream input=connection.getInputStream()){var bytes=BoundedInput.read(input,2_000_000);if(bytes.length>2_000_000)throw new IOException();return new String(bytes,StandardCharsets.UTF_8);}
        }finally{connection.disconnect();}}
    /**
     * Each network with capabilities becomes a candidate: internet, VPN-like (lacking NOT_VPN or
     * having VPN transport), validated, and rank 3 for ethernet, 2 for wifi and 1 otherwise. When
     * NetworkSelector picks a different network, attemptedNodes, torRetry and torFailures reset,
     * because failures seen on the old network say nothing about the new one.
     */
    Network underlying()throws Exception{var manager=getSystemService(ConnectivityManager.class);Network active=manager.getActiveNetwork();List<NetworkSelector.Candidate<Network>> candidates=new ArrayList<>();for(var candidate:manager.getAllNetworks()){var capabilities=manager.getNetworkCapabilities(candidate);if(capabilities!=null)candidates.add(new NetworkSelector.Candidate<>(candidate,capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)||capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)?3:capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?2:1));}Network selected=NetworkSelector.choose(active,chosenPhysical,candidates);if(!selected.equals(chosenPhysical)){var capabilities=manager.getNetworkCapabilities(selected);Diagnostics.event(capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?"physical_wifi":capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?"physical_cellular":"physical_other");chosenPhysical=selected;attemptedNodes.clear();torRetry=0;torFailures=0;}return selected;}
    /**
     * protect keeps the engine's socket out of the VPN, and binding pins it to the chosen network.
     * fromFd works on a duplicate, so closing it leaves the engine's descriptor open. It returns
     * false if either step fails.
     */
    boolean protectOnNetwork(int fd,Network network){if(!protect(fd))return false;try(var socket=ParcelFileDescriptor.fromFd(fd)){network.bindSocket(socket.getFileDescriptor());return true;}catch(IOException unavailable){Diagnostics.failureEvent("socket_bind",unavailable);return false;}}
    /**
     * Uses "id" when present, otherwise host and protocol run together, such as host h1 with
     * shadowsocks giving "h1shadowsocks".
     */
    static String key(JSONObject profile){return profile.optString("id",profile.optString("host")+profile.optString("protocol"));}
    /**
     * stage records which step failed for Diagnostics. The vault snapshot is taken before the
     * fetch and rechecked after validation, so a catalog fetched with credentials that changed
     * mid-request is neither saved nor used.
     */
    void refreshProfiles()throws Exception{long trace=ConnectionTrace.open("Каталог серверов","Получаем профили");String stage="catalog_fetch";try{String vault=SecureStore.snapshot(this),url=VpnSettings.subscription(SecureStore.decode(vault))+"?format=mesh&relay=true";String payload=fetch(url,true);stage="catalog_parse";var document=SubscriptionCache.validate(payload);if(!SecureStore.unchanged(this,vault))throw new IOException();SubscriptionCache.save(this,document);List<JSONObject> usable=new ArrayList<>();var all=document.getJSONArray("profiles");
        // Protocol preference 1 to 4 selects one protocol, and anything else allows all. A
        // non-empty domain list excludes amneziawg, and if that empties a non-empty catalog,
        // profiles becomes empty and needsProxyProfile is set. On the first load, a usable profile
        // matching the remembered route postpones latency measurement so it can be tried at once.
        // The preferred-node filter runs after measuring, so other nodes still feed
        // alternativeReachable. Profiles sort by startupScore, then load.
        int preferredProtocol=VpnSettings.prefs(this).getInt("protocol",0),preferredNode=VpnSettings.prefs(this).getInt("node",0);String requiredProtocol=preferredProtocol==1?"amneziawg":preferredProtocol==2?"vless-reality":preferredProtocol==3?"shadowsocks":preferredProtocol==4?"vless-xhttp":"";stage="profile_selection";boolean privateMode=!VpnSettings.domains(this).isEmpty();for(int index=0;index<all.length();index++){var profile=all.getJSONObject(index);String protocol=profile.getString("protocol");if((requiredProtocol.isEmpty()||protocol.equals(requiredProtocol))&&(!privateMode||!protocol.equals("amneziawg")))usable.add(profile);}ConnectionTrace.update(trace,usable.isEmpty()?ConnectionTrace.State.FAILED:ConnectionTrace.State.OK,"Подходящих профилей: "+usable.size());needsProxyProfile=privateMode&&all.length()>0&&usable.isEmpty();if(needsProxyProfile){profiles=List.of();return;}if(usable.isEmpty())throw new IOException();stage="profile_latency";Network network=underlying();String lastRoute=rememberedRoute(vault,network);JSONObject priority=firstSelection?usable.stream().filter(profile->(preferredNode==0||profile.optInt("node_id")==preferredNode)&&routeId(profile).equals(lastRoute)).findFirst().orElse(null):null;firstProfile=priority;firstSelection=false;deferredMeasurements=null;if(priority!=null)deferredMeasurements=new ArrayList<>(usable);else measureCatalog(usable,preferredNode,vault,network);if(preferredNode>0)usable.removeIf(profile->profile.optInt("node_id")!=preferredNode);usable.sort(Comparator.comparingInt((JSONObject profile)->startupScore(profile,""))
            .thenComparingDouble(profile->profile.optDouble("load",0)));Map<String,String> identities=new HashMap<>();for(var profile:usable)identities.put(key(profile),profileIdentity(profile));recovery.catalog(identities);catalogVault=vault;lastGrant=SystemClock.elapsedRealtime();profiles=usable;Diagnostics.event("profiles_refreshed");
        }catch(Exception failure){ConnectionTrace.update(trace,ConnectionTrace.State.FAILED,Diagnostics.failure(failure));Diagnostics.failureEvent(stage,failure);throw failure;}}
    /**
     * Dials every usable endpoint over the physical network and writes _latency_ms into the
     * profiles before reporting TCP quality.
     */
    void measureCatalog(List<JSONObject> usable,int preferredNode,String vault,Network network)throws Exception{measureProfiles(usable,preferredNode,(host,port)->ServerLatency.connect(network,host,port));ClientQuality.tcp(this,vault,usable);alternativeReachable=preferredNode>0&&usable.stream().anyMatch(profile->profile.optInt("node_id")!=preferredNode&&profile.optInt("_latency_ms",-1)>=0&&profile.optInt("_latency_ms")<ServerLatency.FAILED);}
    /**
     * Missing, failed or ≥5000 ms latencies all score 5000. A key equal to lastRoute gets a 60 ms
     * bonus, so 120 ms scores 60.
     */
    static int startupScore(JSONObject profile,String lastRoute){int latency=profile.optInt("_latency_ms",-1);if(latency<0||latency>=ServerLatency.FAILED)return ServerLatency.FAILED;return key(profile).equals(lastRoute)?latency-60:latency;}
    static void measureProfiles(List<JSONObject> usable,int preferredNode,ServerLatency.Dial dial)throws Exception{
        // Sorts a copy so the caller's list order is untouched.
        List<JSONObject> measured=new ArrayList<>(usable);
        // The preferred node's profiles come first, then profiles without a route before those
        // with one. For preferred node 5: node 5 without route is (0,0), node 5 with route "r" is
        // (0,1), and node 2 is (1,…).
        measured.sort(Comparator.comparingInt((JSONObject profile)->preferredNode!=0&&profile.optInt("node_id")!=preferredNode?1:0)
            .thenComparingInt(profile->!profile.optString("route").isEmpty()?1:0));
        List<ServerLatency.Endpoint> endpoints=ServerLatency.order(measured);
        Set<ServerLatency.Endpoint> direct=ServerLatency.directTargets(measured,preferredNode);
        Map<ServerLatency.Endpoint,Long> traces=new HashMap<>();
        // One trace is opened per endpoint before any dialing, so every endpoint shows as waiting.
        for(var endpoint:endpoints)traces.put(endpoint,
            ConnectionTrace.open(ConnectionTrace.address(endpoint.host(),endpoint.port()),"TCP · ждём отклика"));
        Map<ServerLatency.Endpoint,Integer> latency;
        // Each result under 5000 ms marks its trace OK, and anything else marks it FAILED.
        try{latency=ServerLatency.measure(endpoints,dial,direct,result->
            ConnectionTrace.update(traces.get(result.endpoint()),result.ms()<ServerLatency.FAILED?ConnectionTrace.State.OK:ConnectionTrace.State.FAILED,
                result.ms()<ServerLatency.FAILED? "TCP · отклик "+result.ms()+" мс":"TCP · соединение не установлено"));
        }finally{for(var trace:traces.values())ConnectionTrace.update(trace,ConnectionTrace.State.SKIPPED,"TCP · замер завершён без результата");}
        // Profiles whose endpoint has no result get -1. These JSONObjects are the ones held in
        // profiles, so the values stay attached to them.
        for(var profile:usable)profile.put("_latency_ms",
            latency.getOrDefault(ServerLatency.endpoint(profile),-1));
    }
    /**
     * Joins the fields that define how a profile connects with "|"; recovery.catalog receives
     * these per key.
     */
    static String profileIdentity(JSONObject profile){return profile.optString("host")+"|"+profile.optInt("port")+"|"+profile.optString("exit_host")+"|"+profile.optString("config")+"|"+profile.optString("outbound")+"|"+profile.optString("xray_outbound");}
    /**
     * For example, node 3, protocol shadowsocks and an empty route give "3/shadowsocks/".
     */
    static String routeId(JSONObject profile){return profile.optInt("node_id")+"/"+profile.optString("protocol")+"/"+profile.optString("route");}
    /**
     * Returns "" when the stored routes belong to a different vault owner. Otherwise it returns
     * the route for this network kind, falling back to the last route on any network.
     */
    String rememberedRoute(String vault,Network network){var preferences=getSharedPreferences("verified_routes",MODE_PRIVATE);if(!ReportOutbox.owner(vault).equals(preferences.getString("owner","")))return"";return preferences.getString(networkKind(network),preferences.getString("last",""));}
    /**
     * It skips the write when nothing changed, and wipes every stored route when the owner
     * changes. commit writes synchronously on the worker thread.
     */
    void rememberRoute(JSONObject profile){var preferences=getSharedPreferences("verified_routes",MODE_PRIVATE);String owner=ReportOutbox.owner(catalogVault),route=routeId(profile),kind=networkKind(chosenPhysical);if(owner.equals(preferences.getString("owner",""))&&route.equals(preferences.getString("last",""))&&route.equals(preferences.getString(kind,"")))return;var editor=preferences.edit();if(!owner.equals(preferences.getString("owner","")))editor.clear();editor.putString("owner",owner).putString("last",route).putString(kind,route).commit();}
    /**
     * Wifi is checked before cellular; missing capabilities give "other".
     */
    String networkKind(Network network){var capabilities=getSystemService(ConnectivityManager.class).getNetworkCapabilities(network);if(capabilities==null)return"other";if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return"wifi";if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))return"mobile";return"other";}
    /**
     * firstProfile is consumed on the first call whatever the outcome, and returned only if it is
     * still listed and eligible. Otherwise the eligible profile chosen is the least recently
     * attempted one. Ties go against rank-3 profiles, then against non-rank-3 profiles on already
     * attempted nodes, then by rank, node priority and startup score. It returns null when nothing
     * is eligible.
     */
    JSONObject nextProfile(long now){if(firstProfile!=null){var first=firstProfile;firstProfile=null;if(profiles.contains(first)&&recovery.eligible(key(first),now))return first;}
        return profiles.stream().filter(profile->recovery.eligible(key(profile),now)).min(Comparator.comparingLong((JSONObject profile)->recovery.lastAttempt(key(profile)))
            .thenComparingInt(profile->torSupported()&&ServerLatency.rank(profile)==3?1:0)
            .thenComparingInt(profile->torSupported()&&ServerLatency.rank(profile)<3&&attemptedNodes.contains(profile.optInt("node_id"))?1:0)
            .thenComparingInt(ServerLatency::rank)
            .thenComparingInt(profile->recovery.nodePriority(profile.optInt("node_id")))
            .thenComparingInt(profile->startupScore(profile,""))).orElse(null);}
    /**
     * Seq and Mobile must be set up before any engine call. InterruptedException is rethrown so
     * shutdown's interrupt ends the loop. A catalog refusal with 401, 403 or 404 drops all
     * profiles and the tunnel. Other refresh errors keep the old catalog.
     */
    void loop(){try{Seq.setContext(getApplicationContext());Mobile.setup(getFilesDir().getAbsolutePath());Diagnostics.event("service_started");while(!stopping){try{long now=SystemClock.elapsedRealtime();if(recovery.refreshDue(now,current!=null)){recovery.fetching(now);try{refreshProfiles();}catch(InterruptedException interrupted){throw interrupted;}catch(Exception refreshError){if(refreshError instanceof InternetProbe.HttpFailure httpError&&(httpError.status==401||httpError.status==403||httpError.status==404)){profiles=List.of();lastGrant=0;closeTunnel();}Diagnostics.event("refresh_deferred");}}
            // A running Tor reserve is closed once the catalog is empty, credentials change or the
            // last catalog load is 300,000 ms old. With no profiles, the loop waits 2 s and
            // retries.
            if(stopping)break;boolean reserve=reserve(current);if(reserve&&(profiles.isEmpty()||!SecureStore.unchanged(this,catalogVault)||SystemClock.elapsedRealtime()-lastGrant>=300_000))closeTunnel();if(profiles.isEmpty()){state(needsProxyProfile?R.string.routes:R.string.waiting_network,needsProxyProfile?R.string.split_protocol_hint:R.string.retry_hint);Thread.sleep(2_000);continue;}
            // Postponed measurements run only after firstProfile has been tried, so the remembered
            // route is not delayed by probing.
            if(current==null){if(firstProfile==null&&deferredMeasurements!=null){measureCatalog(deferredMeasurements,VpnSettings.prefs(this).getInt("node",0),catalogVault,underlying());deferredMeasurements=null;}
            // The reserve uses a synthetic Tor profile on node 0. verifyLastRoute selects the
            // time-boxed check used for the remembered route. With no eligible profile, the loop
            // waits 2 s.
            boolean reserveDue=reserveDue(SystemClock.elapsedRealtime()),verifyLastRoute=!reserveDue&&firstProfile!=null;JSONObject profile=reserveDue?new JSONObject().put("node_id",0).put("protocol","tor").put("name","Резерв Tor"):nextProfile(SystemClock.elapsedRealtime());if(profile==null){state(R.string.retrying,startFailed?R.string.vpn_start_failed:R.string.no_working_tunnel);Thread.sleep(2_000);continue;}reserve=reserveDue;state(reserve?R.string.tor_start:R.string.connecting,R.string.checking);long startedAt=SystemClock.elapsedRealtime(),trace=ConnectionTrace.open(ConnectionTrace.profile(profile),verifyLastRoute?"Последний рабочий маршрут":"Запуск туннеля"),verificationTrace=0;boolean ready=false;
            try{startProfile(profile,trace);if(reserve){startPhase="tor_bootstrap";tor.awaitReady();}ConnectionTrace.update(trace,ConnectionTrace.State.OK,"Туннель запущен");verificationTrace=ConnectionTrace.open(ConnectionTrace.profile(profile),reserve?"Проверка выхода Tor":"Проверка выходного IP и HTTPS");
                // Probing retries every 80 ms for up to 1.2 s, until probeNetwork stops throwing.
                // The remembered route gets whatever remains of 5 s from startedAt; a tunnel up at
                // 1,800 ms leaves 3,200 ms.
                long probeDeadline=SystemClock.elapsedRealtime()+1_200;while(!stopping&&SystemClock.elapsedRealtime()<probeDeadline){try{probeNetwork();break;}catch(IOException exception){Thread.sleep(80);}}if(!stopping){ready=reserve?torVerified():verifyLastRoute?verifyWithin(profile,startedAt+5_000-SystemClock.elapsedRealtime(),verificationTrace):startupHealthy(profile,verificationTrace);}
                // Tor gets one extra exit check after 400 ms. A verified start is still rejected
                // if stopping, credentials changed or, for Tor, the catalog is stale. On success,
                // connected is written after the other connected* fields.
                if(reserve&&!ready&&!stopping){Thread.sleep(400);ready=torVerified();}if(ready&&!stopping&&SecureStore.unchanged(this,catalogVault)&&(!reserve||SystemClock.elapsedRealtime()-lastGrant<300_000)){ConnectionTrace.update(verificationTrace,ConnectionTrace.State.OK,"Интернет подтверждён");connectedPolicy=startingPolicy;current=profile;connectedAt=SystemClock.elapsedRealtime();long startupDuration=connectedAt-connectingSince;connectingSince=0;connectedLocation=new Location(profile.getInt("node_id"),profile.getString("name"));attemptedNodes.clear();if(reserve){torFailures=0;TorReserve.lastStage="Tor · выход подтверждён";}if(!reserve&&chosenPhysical!=null)rememberRoute(profile);qualityConfirmedAt=connectedAt;setupDuration=connectedAt-startedAt;connectedProtocol=profile.getString("protocol");connectedLatencyMs=profile.optInt("_latency_ms",-1);connected=true;state(reserve?R.string.tor_connected:R.string.connected,R.string.internet_verified);Diagnostics.connectedIn(startupDuration);}
            }catch(InterruptedException interrupted){throw interrupted;}
            catch(Exception failure){ConnectionTrace.update(trace,ConnectionTrace.State.FAILED,(reserve?TorReserve.lastStage:startPhase)+" · "+Diagnostics.failure(failure));if(reserve)TorReserve.lastStage+=" · "+startPhase+" · "+failure.getClass().getSimpleName();startFailed=true;if(!reserve)Diagnostics.profile(startPhase,profile.optInt("node_id"),profile.optString("protocol"),profile.optString("route"),failure);Diagnostics.event("profile_failed");}
            // Every non-reserve attempt reports success or failure with its elapsed time.
            if(!stopping&&!reserve)ClientQuality.tunnel(this,catalogVault,profile,current!=null,SystemClock.elapsedRealtime()-startedAt);
            // Failed Tor attempts alternate timing: an odd failure count retries at once, and an
            // even count waits 15 s and clears attemptedNodes so regular nodes are tried again.
            // Other failures mark the node attempted and inform recovery before the next
            // iteration.
            if(current==null){if(stopping){ConnectionTrace.update(verificationTrace,ConnectionTrace.State.SKIPPED,"Остановлено");}else ConnectionTrace.failVerification(verificationTrace);if(reserve){TorReserve.lastStage+=" · попытка не удалась";torFailures++;torRetry=SystemClock.elapsedRealtime()+(torFailures%2==1?0:15_000);if(torFailures%2==0)attemptedNodes.clear();closeTunnel();continue;}attemptedNodes.add(profile.optInt("node_id"));recovery.failed(key(profile),profile.optInt("node_id"),SystemClock.elapsedRealtime());closeTunnel();continue;}}
            // Health is checked every 10 s and must fail twice, 1 s apart, before the tunnel is
            // treated as lost and closed. The next iteration then reconnects. A healthy tunnel
            // sends one quality report per 5 minutes.
            Thread.sleep(10_000);if(stopping)break;if(!healthy(current)){Thread.sleep(1_000);if(stopping)break;if(!healthy(current)){if(!reserve(current))ClientQuality.tunnel(this,catalogVault,current,false,0);recovery.connectionLost(key(current),current.optInt("node_id"),SystemClock.elapsedRealtime());state(R.string.reconnecting,R.string.checking);Diagnostics.event("failover_started");Diagnostics.event("catalog_refresh_after_loss");closeTunnel();}}else if(SystemClock.elapsedRealtime()-qualityConfirmedAt>=300_000){qualityConfirmedAt=SystemClock.elapsedRealtime();if(!reserve(current))ClientQuality.tunnel(this,catalogVault,current,true,setupDuration);}
            }catch(InterruptedException interrupted){throw interrupted;}catch(Exception failure){state(R.string.waiting_network,R.string.retry_hint);Diagnostics.event("network_or_catalog_error");if(current!=null&&!healthy(current)){recovery.connectionLost(key(current),current.optInt("node_id"),SystemClock.elapsedRealtime());closeTunnel();}Thread.sleep(2_000);}}
    }catch(InterruptedException ignored){Thread.currentThread().interrupt();}catch(Exception failure){Diagnostics.event("engine_failed");}finally{ConnectionTrace.stop();closeTunnel();running=false;connectingSince=0;alternativeReachable=false;status=strings().getString(R.string.disconnected);detail="";notifyUi();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}}
    /**
     * A zero or negative budget fails at once. Timeout or an exception from the check returns
     * false, and cancel(true) interrupts a check that is still running.
     */
    boolean verifyWithin(JSONObject profile,long budgetMs,long trace)throws InterruptedException{if(budgetMs<=0)return false;var task=new FutureTask<>(()->startupHealthy(profile,trace));BridgeLink.daemon(task);try{return task.get(budgetMs,TimeUnit.MILLISECONDS);}catch(TimeoutException expired){ConnectionTrace.update(trace,ConnectionTrace.State.ACTIVE,"Истекло время проверки");Diagnostics.event("previous_route_timeout");return false;}catch(ExecutionException failure){return false;}finally{task.cancel(true);}}
    /**
     * Step names are mapped to short trace labels. If no probe network can be found, the result is
     * false.
     */
    boolean startupHealthy(JSONObject profile,long trace){try{var network=probeNetwork();return InternetProbe.verifyStartup(SubscriptionCache.exitHost(profile),step->probeFetch(network,step),(step,error)->{String label=switch(step){case"ip_mismatch"->"Другой выходной IP";case"https_probe","https_fallback"->"HTTPS";default->"Выходной IP";};ConnectionTrace.update(trace,ConnectionTrace.State.ACTIVE,error==null?label:label+" · "+Diagnostics.failure(error));Diagnostics.profile(step,profile.optInt("node_id"),profile.optString("protocol"),profile.optString("route"),error);});}catch(IOException error){ConnectionTrace.update(trace,ConnectionTrace.State.ACTIVE,Diagnostics.failure(error));Diagnostics.profile("ip_probe",profile.optInt("node_id"),profile.optString("protocol"),profile.optString("route"),error);return false;}}
    /**
     * Tor is judged by its exit check. Other profiles check against their exit host, choosing the
     * probe network again on each fetch.
     */
    boolean healthy(JSONObject profile){if(reserve(profile))return torVerified();return InternetProbe.verify(SubscriptionCache.exitHost(profile),this::probeFetch,(step,error)->Diagnostics.profile(step,profile.optInt("node_id"),profile.optString("protocol"),profile.optString("route"),error));}
    /**
     * Owner UIDs are available only from Android R, letting ProbeNetwork pick the VPN owned by
     * this app; -1 is passed on older versions.
     */
    Network probeNetwork()throws IOException{ConnectivityManager manager=getSystemService(ConnectivityManager.class);boolean identifiesOwner=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R;List<ProbeNetwork.Candidate<Network>> candidates=new ArrayList<>();for(Network network:manager.getAllNetworks()){NetworkCapabilities capabilities=manager.getNetworkCapabilities(network);if(capabilities!=null)candidates.add(new ProbeNetwork.Candidate<>(network,capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),identifiesOwner?capabilities.getOwnerUid():-1));}return ProbeNetwork.choose(manager.getActiveNetwork(),candidates,android.os.Process.myUid(),identifiesOwner);}
    InternetProbe.Response probeFetch(String url)throws IOException{return probeFetch(probeNetwork(),url);}
    /**
     * That trace URL gets 4.5 s and others 6.5 s, both capped at 3 s while nothing is connected
     * and no Tor runs. Unlike fetch, non-200 replies return with an empty body instead of
     * throwing. Bodies are capped at 16,384 bytes.
     */
    InternetProbe.Response probeFetch(Network network,String url)throws IOException{var connection=(HttpURLConnection)network.openConnection(new URL(url));int timeout=url.equals("https://1.1.1.1/cdn-cgi/trace")?4_500:6_500;if(current==null&&tor==null)timeout=Math.min(timeout,3_000);connection.setConnectTimeout(timeout);connection.setReadTimeout(timeout);connection.setInstanceFollowRedirects(false);connection.setUseCaches(false);try{int status=connection.getResponseCode();String body="";if(status==200)try(var input=connection.getInputStream()){var raw=BoundedInput.read(input,16_384);if(raw.length>16_384)throw new InternetProbe.InvalidResponse();body=new String(raw,StandardCharsets.UTF_8);}return new InternetProbe.Response(status,body);}finally{connection.disconnect();}}
    /**
     * Any previous tunnel is closed first. A non-null prepare result means VPN permission is
     * missing. All IPv4 and IPv6 traffic is routed in, with MTU 1280. One package is excluded when
     * SplitRoutes asks for it.
     */
    void startProfile(JSONObject profile,long trace)throws Exception{startPhase="prepare";closeTunnel();startPhase="permission";if(prepare(this)!=null)throw new SecurityException();startPhase="routing";startingPolicy=VpnSettings.routingKey(this);var builder=new Builder().setSession("Hive VPN").setMtu(1280).addRoute("0.0.0.0",0).addRoute("::",0).addDnsServer("1.1.1.1");builder.setBlocking(true);String appMode=VpnSettings.appMode(this);List<String> domains=VpnSettings.domains(this);boolean vpnSelected="vpn_selected".equals(SplitRoutes.mode(this));boolean domainRouting=vpnSelected&&!domains.isEmpty();Set<String> selectedApps=VpnSettings.apps(this);if(SplitRoutes.excludeOzonFromTunnel(this,domainRouting,selectedApps))try{builder.addDisallowedApplication("ru.ozon.app.android");}catch(PackageManager.NameNotFoundException ignored){}
        // The app filter applies only without domain routing and when the mode is not "all". This
        // app is never added here, and uninstalled packages are skipped.
        String fallback;int fallbackPrefix;boolean selectedAny=false;if(!domainRouting&&!appMode.equals("all"))for(String app:selectedApps)if(!app.equals(getPackageName()))try{if(appMode.equals("include")){builder.addAllowedApplication(app);selectedAny=true;}else builder.addDisallowedApplication(app);}catch(PackageManager.NameNotFoundException missing){}
        // Include mode with no installed selected app fails unless vpn_selected is set. This app
        // is always allowed, so its own probes pass through the tunnel.
        if(!domainRouting&&appMode.equals("include")){if(!selectedAny&&!vpnSelected)throw new IOException();builder.addAllowedApplication(getPackageName());}
        var protocol=profile.getString("protocol");String configText=profile.optString("config");if(protocol.equals("amneziawg")){builder.addAddress(field(configText,"Address").split("/")[0],32);fallback="fd77::2";fallbackPrefix=128;}else{builder.addAddress("172.19.0.1",30);fallback="fd19::1";fallbackPrefix=126;}builder.addAddress(fallback,fallbackPrefix);startPhase="network";var activeNetwork=underlying();builder.setUnderlyingNetworks(new Network[]{activeNetwork});startPhase="establish";tunnel=builder.establish();if(tunnel==null)throw new IOException();
        // Non-amneziawg engines need the physical interface's name, index and first DNS server, or
        // null if it has none. For Tor, TorReserve supplies the outbound. The DNS and rule edits
        // assume VpnSettings.box produces a dns.servers array and at least three route rules, the
        // third having a domain array.
        if(protocol.equals("amneziawg")){startPhase="engine";Mobile.startAwg(uapi(configText),tunnel.getFd(),fd->protectOnNetwork(fd,activeNetwork));}else{startPhase="interface";var properties=getSystemService(ConnectivityManager.class).getLinkProperties(activeNetwork);if(properties==null||properties.getInterfaceName()==null)throw new IOException();String interfaceName=properties.getInterfaceName();int interfaceIndex=NetworkInterface.getByName(interfaceName).getIndex();String dnsAddress=properties.getDnsServers().isEmpty()?null:properties.getDnsServers().get(0).getHostAddress();JSONObject outbound;if(reserve(profile)){tor=new TorReserve();tor.traceId=trace;outbound=tor.start(this,activeNetwork,torFailures);}else outbound=profile.getJSONObject("outbound");JSONObject box=VpnSettings.box(outbound,domains,domainRouting,selectedApps,dnsAddress);if(reserve(profile)){box.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).put("type","https").put("server_port",443);box.getJSONObject("route").getJSONArray("rules").getJSONObject(2).getJSONArray("domain").put("check.torproject.org");}if(profile.has("xray_outbound"))box.put("mesh_xray",profile.getJSONObject("xray_outbound"));
        // Zone suffixes are dropped from addresses, so fe80::1%wlan0 with prefix 64 becomes
        // "fe80::1/64".
        JSONObject interfaceParameters=new JSONObject();interfaceParameters.put("mtu",properties.getMtu());JSONArray addresses=new JSONArray();for(var address:properties.getLinkAddresses())addresses.put(address.getAddress().getHostAddress().split("%")[0]+"/"+address.getPrefixLength());interfaceParameters.put("addresses",addresses);
        // A SocketOwner is passed only when domain routing has selected apps. startFailed is
        // cleared only when every step succeeded.
        startPhase="engine";SocketOwner owner=domainRouting&&!selectedApps.isEmpty()?new SocketOwner(this,selectedApps):null;Mobile.startBoxWithOwner(box.toString(),tunnel.getFd(),fd->protectOnNetwork(fd,activeNetwork),interfaceName,interfaceIndex,interfaceParameters.toString(),owner,false);}startPhase="started";startFailed=false;if(!reserve(profile))Diagnostics.profile("started",profile.optInt("node_id"),protocol,profile.optString("route"),null);}
    /**
     * Returns the trimmed value after the first "=" on the first line whose key matches
     * case-insensitively, or "" if none does.
     */
    static String field(String text,String wanted){for(String line:text.split("\n")){String[] part=line.split("=",2);if(part.length==2&&part[0].trim().equalsIgnoreCase(wanted))return part[1].trim();}return"";}
    // Base64 key to lowercase hex, as the engine expects.
    static String hex(String encoded){byte[]raw=Base64.decode(encoded,Base64.DEFAULT);StringBuilder out=new StringBuilder();for(byte item:raw)out.append(String.format(Locale.ROOT,"%02x",item&255));return out.toString();}
    // Converts an INI-style AmneziaWG config into the engine's key=value configuration text.
    static String uapi(String ini)throws Exception{StringBuilder out=new StringBuilder();Map<String,String> names=Map.of("privatekey","private_key","publickey","public_key","presharedkey","preshared_key","persistentkeepalive","persistent_keepalive_interval","allowedips","allowed_ip","headerprotectionkey","header_protection_key","contentpaddingaddition","content_padding_addition");for(String item:ini.split("\n")){String line=item.trim();if(line.equalsIgnoreCase("[Peer]"))out.append("replace_peers=true\n");else{String[]pair=line.split("=",2);if(pair.length==2){String key=pair[0].trim().toLowerCase(Locale.ROOT),value=pair[1].trim();if(Set.of("address","dns","mtu","listenport").contains(key))continue;if(key.endsWith("key"))value=hex(value);String uapiKey=names.getOrDefault(key,key);if(uapiKey.equals("allowed_ip")){out.append("replace_allowed_ips=true\n");for(String address:value.split(","))out.append(uapiKey).append('=').append(address.trim()).append('\n');}else out.append(uapiKey).append('=').append(value).append('\n');}}}return out.toString();}
    /**
     * Closing a confirmed connection starts a new connecting period and tells the UI. The engine
     * is stopped before the descriptor closes, and current is reset so the loop reconnects.
     */
    void closeTunnel(){boolean wasConnected=connected;if(wasConnected)connectingSince=SystemClock.elapsedRealtime();connected=false;connectedPolicy="";connectedLatencyMs=-1;connectedAt=0;connectedLocation=null;connectedProtocol="";if(wasConnected)notifyUi();Mobile.stop();if(tunnel!=null){try{tunnel.close();}catch(Exception ignored){}tunnel=null;}current=null;if(tor!=null){tor.close();tor=null;}}
    /**
     * The interrupt breaks the worker out of sleeps and waits, and its finally block stops the
     * service. Without a worker, the service stops directly.
     */
    void shutdown(){stopping=true;if(running)state(R.string.disconnecting,R.string.disconnecting);if(worker!=null)worker.interrupt();else stopSelf();}
    @Override public void onDestroy(){shutdown();super.onDestroy();}
    /**
     * Revocation, for example by another VPN taking over, ends the loop the same way as a user
     * disconnect.
     */
    @Override public void onRevoke(){shutdown();super.onRevoke();}
}
