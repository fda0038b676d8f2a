// the runner: a square of side size, x its left edge and top its lower edge (world y grows upward)
public final class Actor {
   public int x;
   public int top;
   public int size;
}
