package com.eldatra.bootstrap.classloader;

/**
 * Defines the classpath of the Agent Runner web app classloader.
 */
public class AgentRunnerCatalinaWebappClassLoader extends FetchCatalinaWebappClassLoader
{
   /**
    * The base constructor calls getComponentPath(), so it must return a constant and never read
    * fields of this class.
    */
   public AgentRunnerCatalinaWebappClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   /**
    * Return the component path.
    */
   @Override
   public String getComponentPath()
   {
      // Return component name and class location types for Agent Runner.
      return "agentrunner";
   }
}
