// the runner: a square of side size, x its left edge and bottom its lower edge (world y grows upward)
public final class Actor {
   public int x;
   public int bottom;
   /**
    * Width and height both, in world units of 4096 to a tile.
    */
   public int size;
}
