// Stand-in for the ad SDK's ad listener (not the real SDK): f() is told when an ad has closed.
package e;

public abstract class b_2 {
    public void f() {
    }
}
