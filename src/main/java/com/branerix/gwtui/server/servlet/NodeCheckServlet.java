/*
 * Serves a health probe: each GET looks up the configuration manager kept in the servlet context
 * and answers plain-text OK with the default status, or ERROR with status 500, depending on
 * whether the loaded properties list at least one environment and at least one logical id.
 */
package com.branerix.gwtui.server.servlet;

import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.server.config.ContextListener;
import com.branerix.gwtui.server.config.WebuiProperties;
import com.branerix.gwtui.server.util.HttpUtil;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * This servlet will return HTTP 200 response if the node is in healthy state.
 * Otherwise HTTP 500 response
 * 
 */
public class NodeCheckServlet extends HttpServlet
{

   @Override
   public void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
   {      
      handleNodeCheck(a_request, a_response);
   }

   private void handleNodeCheck(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
   {
      // Content type and cache headers are set before getWriter is called, because the writer's
      // character encoding is fixed once the writer is taken.
      a_response.setContentType("text/plain; charset=utf-8");
      HttpUtil.setCacheHeaders(a_response);
      Writer writer = null;
      try
      {
         writer = a_response.getWriter();
         if (isValid(ContextListener.getConfigManager(getServletContext())))
         {
            writer.append("OK");
         }
         else
         {
            writer.append("ERROR");
            a_response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
      }
      finally
      {
         IOUtils.closeQuietly(writer);
      }
   }

   private boolean isValid(ConfigManager a_configManager)
   {
      
      WebuiProperties properties = a_configManager.getProperties();
      
      // The node counts as healthy only when both lists are non-empty; one empty list is enough to
      // produce the 500 response.
      return !properties.getEnvironments().isEmpty() && !properties.getLogicalIdAccessor().getAll().isEmpty();      
   }
}
