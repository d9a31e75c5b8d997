package com.lorlalia.servlet;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class SPServletFilter implements Filter{
 
    
    public void init(FilterConfig filterConfig) throws ServletException {

    }
    
    //JavaScript to be added in the response html
    private static String  JAVASCRIPT = "<script type = \"text/javascript\" charset=\"utf-8\"> window.addEventListener('load', function() { if(typeof window.webkit !== 'undefined'){ window.webkit.messageHandlers.gotoUIWebView.postMessage(\"authentication://NO\"); } }); </script>";
   
    /**
     * doFilter method wraps the response object and pass it to the doFilter to process it and
     * once it's processed, modify the response output and adds the javascript.
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)throws IOException, ServletException {
        CharResponseWrapper wrapper = new CharResponseWrapper((HttpServletResponse) servletResponse);
        
        filterChain.doFilter(servletRequest, wrapper);

        // Output written through getOutputStream already went to the real response.
        if (wrapper.writer == null) {
            return;
        }
        // The real writer is taken after the chain runs, so it uses the charset the page set.
        PrintWriter out = servletResponse.getWriter();

        out.write(addIOSJavaScript(wrapper.toString()));
        out.close();
      }
    
    
    /*
     *  This method will add the JavaScript in the response.
     *  It finds the closing tag of the HTML and inserts the JavaScript before it.
     */
    
    private String addIOSJavaScript(String response){
        StringBuilder filteredResponse = new StringBuilder(response);
        int beforeHtmlTagPosition = filteredResponse.lastIndexOf("</html>");
        // Only a closing tag after the first character gets the script. With no lowercase
        // "</html>", or one at index 0, the body passes through unchanged. lastIndexOf puts the
        // script before the final tag.
        if(beforeHtmlTagPosition > 0){
            filteredResponse.insert(beforeHtmlTagPosition, JAVASCRIPT);
        }
        
        return filteredResponse.toString();
    }

   

    public void destroy() {
    }
    
    /**
     * Only character output is captured; getOutputStream is not overridden.
     */
    public class CharResponseWrapper extends HttpServletResponseWrapper {
        private PrintWriter writer; 
        private CharArrayWriter output = new CharArrayWriter();
        
        public CharResponseWrapper(HttpServletResponse response) {
          super(response);
        }
        
        // The script changes the body's length, so the page's content length is not passed on.
        @Override
        public void setContentLength(int len) {
        }
        
        @Override
        public void setContentLengthLong(long len) {
        }
        
        @Override
        public String toString() {
          return output.toString();
        }
        
        @Override
        public PrintWriter getWriter() {
          // One writer is created lazily and reused, so every getWriter call appends to the buffer
          // toString returns.
          if (writer == null) {
            writer = new PrintWriter(output);
          }
          return writer;
        }
      }  
}
