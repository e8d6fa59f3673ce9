package com.eldatra.bootstrap.classloader;

/**
 * Defines the classpath of the AutoFeedBuilder2 web app classloader.
 */
public class AutoFeedBuilder2CatalinaWebappClassLoader extends FetchCatalinaWebappClassLoader
{
   /**
    * The base constructor calls getComponentPath(), so it must return a constant and never read
    * fields of this class.
    */
   public AutoFeedBuilder2CatalinaWebappClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * Return the component path.
    */
   @Override
   public String getComponentPath()
   {
      // Return component name and class location types for AutoFeedBuilder2 runner.
      return "autofeedbuilder2";
   }
}
