/*
 * Maps a connection's protocol and endpoints to an int owner, and a uid to a package name.
 */
package mobile;

public interface OwnerLookup {
    int owner(int protocol, String localAddress, int localPort, String remoteAddress, int remotePort);
    String selectedPackage(int uid);
}
