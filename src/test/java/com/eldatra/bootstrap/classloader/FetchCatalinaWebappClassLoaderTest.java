/*
 * Runs Tomcat in a child JVM on the test classpath, from a server.xml whose single /app context
 * names PublisherCatalinaWebappClassLoader as its Loader. The first test puts a servlet into
 * publisher's generated jar in a workspace, passes the workspace home as a system property and
 * reads the servlet over HTTP; the second starts without that property and expects the context's
 * start to fail. Each test waits for Tomcat's startup line in the output file, then ends the child
 * JVM.
 */
package com.eldatra.bootstrap.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldatra.bootstrap.components.TestWorkspace;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tomcat 6, started from its jars, with a context whose Loader names PublisherCatalinaWebappClassLoader.
 */
class FetchCatalinaWebappClassLoaderTest
{
   @Test
   void servesServletFromWorkspaceThroughTheLoader(@TempDir File folder) throws Exception
   {
      File home = new File(folder, "workspace");
      TestWorkspace.development(home, "product", "publisher", "1.0", TestWorkspace.dependsOn());
      // Compiled against this run's classpath for the servlet API and written where the
      // workspace's generated jar for publisher 1.0 lies, so the loader finds app.Hello there.
      TestWorkspace.compileToJar(new File(home, "runtime/shared/lib/fetchpublisher-1.0.jar"), System.getProperty("java.class.path"), "app.Hello",
            "package app; public class Hello extends javax.servlet.http.HttpServlet { protected void doGet(javax.servlet.http.HttpServletRequest q, "
                  + "javax.servlet.http.HttpServletResponse r) throws java.io.IOException { r.getWriter().print(\"hello, loaded by \" + getClass().getClassLoader().getClass().getName()); } }");
      int port = freePort();
      File output = new File(folder, "output.txt");
      Process tomcat = startTomcat(folder, port, output, "-Dfetch.com.home=" + home);
      try
      {
         ChildJvm.waitFor(output, "Server startup in");
         InputStream in = new URL("http://127.0.0.1:" + port + "/app/").openStream();
         // The \A delimiter makes the Scanner read the whole body as one token; the class name it
         // ends with is that of the loader that loaded app.Hello.
         assertEquals("hello, loaded by " + PublisherCatalinaWebappClassLoader.class.getName(), new Scanner(in, "UTF-8").useDelimiter("\\A").next());
      }
      finally
      {
         // destroy does not wait for the process, so waitFor follows, and the child JVM is gone
         // before the temporary folder is removed.
         tomcat.destroy();
         tomcat.waitFor();
      }
   }

   @Test
   void contextDoesNotStartWithoutWorkspaceHome(@TempDir File folder) throws Exception
   {
      File output = new File(folder, "output.txt");
      Process tomcat = startTomcat(folder, freePort(), output);
      try
      {
         // Once the startup line is logged, the context's failure is expected to be in the log
         // already.
         String log = ChildJvm.waitFor(output, "Server startup in");
         assertTrue(log.contains("SEVERE: Catalina.start"), log);
         assertTrue(log.contains("Cannot set classpath from component path because workspace home is not set."), log);
      }
      finally
      {
         tomcat.destroy();
         tomcat.waitFor();
      }
   }

   private static Process startTomcat(File folder, int port, File output, String... properties) throws Exception
   {
      File catalinaHome = new File(folder, "tomcat");
      TestWorkspace.write(new File(catalinaHome, "conf/server.xml"), "<Server port=\"" + freePort() + "\" shutdown=\"SHUTDOWN\"><Service name=\"Catalina\">"
            + "<Connector port=\"" + port + "\" address=\"127.0.0.1\"/><Engine name=\"Catalina\" defaultHost=\"localhost\">"
            + "<Host name=\"localhost\" appBase=\"webapps\" autoDeploy=\"false\" deployOnStartup=\"false\"><Context path=\"/app\" docBase=\"app\">"
            + "<Loader loaderClass=\"" + PublisherCatalinaWebappClassLoader.class.getName() + "\"/></Context></Host></Engine></Service></Server>");
      TestWorkspace.write(new File(catalinaHome, "webapps/app/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>hello</servlet-name>"
            + "<servlet-class>app.Hello</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/</url-pattern></servlet-mapping></web-app>");
      // System properties go before the main class so the java launcher takes them as JVM options;
      // the start argument after Bootstrap launches the server.
      String[] arguments = new String[properties.length + 3];
      System.arraycopy(properties, 0, arguments, 0, properties.length);
      arguments[properties.length] = "-Dcatalina.home=" + catalinaHome;
      arguments[properties.length + 1] = "org.apache.catalina.startup.Bootstrap";
      arguments[properties.length + 2] = "start";
      return ChildJvm.start(output, arguments);
   }

   private static int freePort() throws Exception
   {
      // Port 0 asks the system for any free port, which is read and then released for Tomcat to
      // bind.
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      return port;
   }
}
