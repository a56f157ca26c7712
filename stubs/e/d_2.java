// Stand-in for the ad SDK's ad request and its builder a_2 (not the real SDK).
package e;

public class d_2 {
    public static class a_2 {
        public d_2 d() {
            return new d_2();
        }
    }
}
