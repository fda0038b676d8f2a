/*
 * Holds one shared instance and one shared Random: randomInt picks a bounded number from that
 * Random, and readBytes copies a classpath resource into a byte array through a 256-byte buffer.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class MathUtil {
   public static final MathUtil loader = new MathUtil();
   private static final Random random = new Random();

   // a random int in 0..range-1
   public static final int randomInt(int range) {
      // The unsigned shift clears the sign bit so the remainder is never negative; for example, -1
      // becomes Integer.MAX_VALUE. A range of zero throws ArithmeticException.
      return (random.nextInt() >>> 1) % range;
   }

   // the bytes of the jar resource "/" + name, null when there is none
   public final byte[] readBytes(String name) {
      InputStream in = this.getClass().getResourceAsStream("/" + name);
      if (in == null) {
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];
         int count;
         // read returns -1 at end of stream, which ends the loop.
         while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         // A read failure gives null, the same result as a missing resource.
         return null;
      }
   }
}
