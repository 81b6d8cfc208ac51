package bririria.action.message;

/**
 *
 *  A body of an AMF message. In a request the target names service.function;
 *  in a reply it is the request's response URI, written with the reply method appended.
 *
 */

public class MessageBody
{
    private String targetURI;
    private String responseURI;
    private String replyMethod;
    private Object data;

    public MessageBody(String targetURI, String responseURI, Object data)
    {
        this.targetURI = targetURI;
        this.responseURI = responseURI;
        this.data = data;
    }

    public String getTargetURI()
    {
        return targetURI;
    }

    public String getResponseURI()
    {
        return responseURI;
    }

    public String getReplyMethod()
    {
        return replyMethod;
    }

    /**
     *  @param replyMethod "/onResult" or "/onStatus"
     */
    public void setReplyMethod(String replyMethod)
    {
        this.replyMethod = replyMethod;
    }

    public Object getData()
    {
        return data;
    }

    public void setData(Object data)
    {
        this.data = data;
    }
}
