/*
 * Answers each GET request with the shared greeting as plain text, so the response shows which
 * class loader loaded the greeting class.
 */
package example.publisher;

import example.greeting.Greeting;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PublisherServlet extends HttpServlet
{
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      response.setContentType("text/plain");
      response.getWriter().println(Greeting.line("servlet"));
   }
}
