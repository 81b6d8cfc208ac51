package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.ActionMessage;
import bririria.io.MessageDeserializer;
import bririria.io.MessageSerializer;
import bririria.io.NotAMFException;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

/**
 *
 *  Handle serialization and deserialization of the request
 *
 */

public class SerializationFilter extends GatewayFilter
{
    public SerializationFilter(Gateway g)
    {
        super(g);
    }

    /**
     *
     *  Deserialize the request into an ActionMessage. Invoke the
     *  rest of the filter chain and then serialize the ActionMessage.
     *
     *  @param context The action context
     *  @return The action context with the binary response set
     *  @throws Throwable if the request is not AMF or the filter chain fails
     *
     */

    public ActionContext invoke(ActionContext context) throws Throwable
    {
        // deserialize request into ActionMessage object
        MessageDeserializer deserializer = new MessageDeserializer();
        deserializer.setInputStream(context.getHttpRequest().getInputStream());
        try {
            context.setRequestMessage(deserializer.readMessage());
        }
        catch (EOFException eof) {
            throw new NotAMFException(RB.getString(this, "SerializationFilter.notAMF"), eof);
        }
        context.setResponseMessage(new ActionMessage());
        
        try
        {
            context = next.invoke(context);
        }
        finally
        {
	        // serialize response message into binary
            if (context.getStatus() != 2)
            {
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                ActionMessage respMesg = context.getResponseMessage();
                
                MessageSerializer serializer = new MessageSerializer();
                serializer.setOutputStream(outBuffer);
                serializer.writeMessage(respMesg);
                	
                context.setBinaryResponse(outBuffer);
            }
        }

        return context;
    }
}
