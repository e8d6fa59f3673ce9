package com.eldatra.bootstrap.classloader;

/**
 * Defines the classpath of the EntityBases web app classloader.
 */
public class EntityBasesCatalinaWebappClassLoader extends FetchCatalinaWebappClassLoader
{
   public EntityBasesCatalinaWebappClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * Return the component path.
    */
   @Override
   public String getComponentPath()
   {
      // Return component name and class location types for EntityBases.
      return "entitybases";
   }
}
