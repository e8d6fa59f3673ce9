package com.eldatra.bootstrap.classloader;

/**
 * Defines the classpath of the AutoFeedBuilder web app classloader.
 */
public class AutoFeedBuilderCatalinaWebappClassLoader extends FetchCatalinaWebappClassLoader
{
   /**
    * The base constructor calls getComponentPath(), so it must return a constant and never read
    * fields of this class.
    */
   public AutoFeedBuilderCatalinaWebappClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * Return the component path.
    */
   @Override
   public String getComponentPath()
   {
      // Return component name and class location types for AutoFeedBuilder runner.
      return "autofeedbuilder";
   }
}
