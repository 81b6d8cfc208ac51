/*
 * Holds the state of one gateway request as the filters pass it along. The servlet, HTTP request
 * and HTTP response are fixed at construction. The decoded request message, the reply message,
 * single request and reply bodies, the adapter name, a status flag and the encoded reply are
 * filled in through setters as the chain proceeds. Fields never set stay null, and status starts
 * at 0.
 */
package bririria.action;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 *  The state of one gateway request as it passes the filter chain
 *
 */

public class ActionContext
{
    private HttpServlet servlet;
    private HttpServletRequest httpRequest;
    private HttpServletResponse httpResponse;
    private ActionMessage requestMessage;
    private ActionMessage responseMessage;
    private MessageBody requestMessageBody;
    private MessageBody responseMessageBody;
    private String adapterName;
    /**
     *  0 when all is well, 1 when a body failed
     */
    private int status = 0;
    /**
     * Gateway.doPost reads this after the chain returns and writes its size and bytes as the HTTP
     * reply, so a filter must set it for a normal reply.
     */
    private ByteArrayOutputStream binaryResponse;

    /**
     * Only the servlet, request and response are set here, and no method reassigns them.
     * Everything else waits for a filter.
     */
    public ActionContext(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
    {
        this.servlet = servlet;
        this.httpRequest = request;
        this.httpResponse = response;
    }

    public HttpServlet getServlet()
    {
        return servlet;
    }

    public HttpServletRequest getHttpRequest()
    {
        return httpRequest;
    }

    public HttpServletResponse getHttpResponse()
    {
        return httpResponse;
    }

    public ActionMessage getRequestMessage()
    {
        return requestMessage;
    }

    public void setRequestMessage(ActionMessage requestMessage)
    {
        this.requestMessage = requestMessage;
    }

    public ActionMessage getResponseMessage()
    {
        return responseMessage;
    }

    public void setResponseMessage(ActionMessage responseMessage)
    {
        this.responseMessage = responseMessage;
    }

    public MessageBody getRequestMessageBody()
    {
        return requestMessageBody;
    }

    public void setRequestMessageBody(MessageBody requestMessageBody)
    {
        this.requestMessageBody = requestMessageBody;
    }

    public MessageBody getResponseMessageBody()
    {
        return responseMessageBody;
    }

    public void setResponseMessageBody(MessageBody responseMessageBody)
    {
        this.responseMessageBody = responseMessageBody;
    }

    public void setAdapterName(String adapterName)
    {
        this.adapterName = adapterName;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public ByteArrayOutputStream getBinaryResponse()
    {
        return binaryResponse;
    }

    public void setBinaryResponse(ByteArrayOutputStream binaryResponse)
    {
        this.binaryResponse = binaryResponse;
    }
}
