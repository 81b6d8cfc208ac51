package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;

/**
 *
 *  A link of the gateway's filter chain
 *
 */

public abstract class GatewayFilter
{
    protected Gateway gateway;

    /**
     *  The next filter of the chain
     */
    protected GatewayFilter next;

    public GatewayFilter(Gateway g)
    {
        gateway = g;
    }

    public void setNext(GatewayFilter next)
    {
        this.next = next;
    }

    public abstract ActionContext invoke(ActionContext context) throws Throwable;
}
