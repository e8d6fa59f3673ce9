package com.eldatra.bootstrap.classloader;

/**
 * Defines the classpath of the feed deployer web app classloader.
 */
public class FeedDeployerCatalinaWebappClassLoader extends FetchCatalinaWebappClassLoader
{
   public FeedDeployerCatalinaWebappClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * Return the component path.
    */
   @Override
   public String getComponentPath()
   {
      // Return component name and class location types for feed deployer.
      return "feeddeployer";
   }
}
