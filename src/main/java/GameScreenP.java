public final class GameScreenP {
   // more than 0 when the actor's box overlaps the rectangle (world units, y up), else 0
   public static final int search(Actor actor, int left, int bottom, int right, int top, boolean flag) {
      if (actor.x < right && actor.x + actor.size > left && actor.top < top && actor.top + actor.size > bottom) {
         return 1;
      }

      return 0;
   }
}
