/*
 * Prints the shared greeting from the command line, naming its class loader.
 */
package example.publisher;

import example.greeting.Greeting;

public class PublisherMain
{
   public static void main(String[] args)
   {
      System.out.println(Greeting.line("main class"));
   }
}
