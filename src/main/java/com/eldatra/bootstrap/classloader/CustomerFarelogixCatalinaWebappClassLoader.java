package com.eldatra.bootstrap.classloader;

/**
 * Defines the classpath of the CustomerFarelogix web app classloader.
 */
public class CustomerFarelogixCatalinaWebappClassLoader extends FetchCatalinaWebappClassLoader
{
   public CustomerFarelogixCatalinaWebappClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * Return the component path.
    */
   @Override
   public String getComponentPath()
   {
      // Return component name and class location types for CustomerFarelogix.
      return "customerfarelogix";
   }
}
