// Stand-in for the ad SDK's banner size (not the real SDK).
package e;

public class e_2 {
    public static final e_2 g = new e_2();
}
