/*
 * Tests SPServletFilter by running it against a mocked response and a lambda filter chain that
 * writes a page, then checking what reaches the real writer. The page is written in two pieces, so
 * the filter must see all of it before placing the script. The second test checks the order of
 * calls on the mock, and checks that a chain using only the output stream leaves the writer
 * untouched.
 */
package com.lorlalia.servlet;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.InOrder;

public class SPServletFilterTest {

    /**
     * Expected injected text, compared verbatim, so any change to the filter's script must be
     * mirrored here.
     */
    private static final String SCRIPT = "<script type = \"text/javascript\" charset=\"utf-8\"> window.addEventListener('load', function() { if(typeof window.webkit !== 'undefined'){ window.webkit.messageHandlers.gotoUIWebView.postMessage(\"authentication://NO\"); } }); </script>";

    /**
     * Returns what the filter finally wrote to the mocked response's writer, with the page sent as
     * two separate writes.
     */
    private String filter(String head, String tail) throws Exception {
        StringWriter body = new StringWriter();
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        new SPServletFilter().doFilter(mock(ServletRequest.class), response, (req, res) -> {
            res.getWriter().write(head);
            res.getWriter().write(tail);
        });
        return body.toString();
    }

    @Test
    public void insertsScriptBeforeLastClosingHtmlTagOnly() throws Exception {
        // The closing tag inside the comment in head is not the last one, so the script goes
        // before the final tag in tail.
        assertEquals("<html><!-- </html> --><body>Hi</body>" + SCRIPT + "</html>",
                filter("<html><!-- </html> -->", "<body>Hi</body></html>"));
        // Uppercase tags get no script, so the match is case-sensitive.
        assertEquals("<HTML><BODY>Hi</BODY></HTML>", filter("<HTML><BODY>Hi", "</BODY></HTML>"));
    }

    @Test
    public void takesRealWriterAfterPageAndDropsItsContentLength() throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
        new SPServletFilter().doFilter(mock(ServletRequest.class), response, (req, res) -> {
            res.setContentType("text/html; charset=UTF-8");
            res.setContentLength(13);
            res.getWriter().write("<html></html>");
        });
        InOrder order = inOrder(response);
        // The content type must reach the real response before its writer is taken, because the
        // writer's encoding follows the type's charset.
        order.verify(response).setContentType("text/html; charset=UTF-8");
        order.verify(response).getWriter();
        // Inserting the script changes the page's length, so the chain's length is never passed
        // on.
        verify(response, never()).setContentLength(anyInt());

        response = mock(HttpServletResponse.class);
        new SPServletFilter().doFilter(mock(ServletRequest.class), response, (req, res) -> res.getOutputStream());
        // A chain that uses only the output stream must not cause the filter to open the writer.
        verify(response, never()).getWriter();
    }
}
