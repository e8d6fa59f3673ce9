/*
 * Returns a greeting naming the caller and the loader of this class.
 */
package example.greeting;

public class Greeting
{
   public static String line(String from)
   {
      return "Hello from publisher's " + from + ", loaded by " + Greeting.class.getClassLoader().getClass().getSimpleName();
   }
}
