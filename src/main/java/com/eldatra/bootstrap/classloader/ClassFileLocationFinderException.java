/*
 * Unchecked exception raised by ClassFileLocationFinder when a component, folder or URI cannot be
 * resolved, optionally wrapping an I/O or URI syntax failure as its cause.
 */
package com.eldatra.bootstrap.classloader;

public class ClassFileLocationFinderException extends RuntimeException
{
   private static final long serialVersionUID = 5055539985975163778L;

   public ClassFileLocationFinderException()
   {
      super ();
   }

   public ClassFileLocationFinderException(String message)
   {
      super (message);
   }

   public ClassFileLocationFinderException(String message, Throwable cause)
   {
      super (message, cause);
   }

   public ClassFileLocationFinderException(Throwable cause)
   {
      super (cause);
   }
}
