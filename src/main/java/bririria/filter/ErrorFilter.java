/*
 * Gives each request body its own response body and then runs the rest of the chain for it, so a
 * failure stays with the body that caused it. The context's current request and response bodies
 * are switched on each pass, so later filters see one body at a time.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.io.ErrorObject;

import java.util.Iterator;

/**
 *
 *  Run the rest of the chain once for each request body, so that
 *  every body is answered even when another one fails
 *
 */

public class ErrorFilter extends GatewayFilter
{
    public ErrorFilter(Gateway g)
    {
        super(g);
    }

    public ActionContext invoke(ActionContext context) throws Throwable
    {
        Iterator iter = context.getRequestMessage().getBodies().iterator();
        while (iter.hasNext())
        {
            MessageBody requestBody = (MessageBody)iter.next();
            // The reply targets the request's response URI, so the body sent as /1 is answered at
            // /1.
            MessageBody responseBody = new MessageBody(requestBody.getResponseURI(), "null", null);
            context.setRequestMessageBody(requestBody);
            context.setResponseMessageBody(responseBody);
            // The body is added before the call, so replies keep the request's order even when the
            // call throws.
            context.getResponseMessage().addBody(responseBody);
            try
            {
                next.invoke(context);
            }
            catch (Throwable t)
            {
                // The serializer appends the reply method to the target, so /1 goes out as
                // /1/onStatus, carrying the message and stack trace. The loop then goes on with
                // the next body.
                responseBody.setReplyMethod("/onStatus");
                responseBody.setData(new ErrorObject(t.getMessage(), t));
                context.setStatus(1);
            }
        }
        return context;
    }
}
