// Stand-in for the maker's core library, which cannot be had; only what this project calls.
package fm;

public class TcpReceiveFailureArgs {
}
