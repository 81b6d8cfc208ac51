package stubs.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;

/**
 * STAND-IN for the home of an EJB that a container would make: create() gives a new
 * instance of the bean class. Removal, metadata and handles are not supported.
 */
public class BeanHome implements EJBHome {
    private Class beanClass;

    public BeanHome(Class beanClass) {
        this.beanClass = beanClass;
    }

    public Object create() throws Exception {
        return beanClass.getConstructor(new Class[0]).newInstance(new Object[0]);
    }

    public void remove(Handle handle) throws RemoteException {
        throw new RemoteException("not supported by the stand-in");
    }

    public void remove(Object primaryKey) throws RemoteException {
        throw new RemoteException("not supported by the stand-in");
    }

    public EJBMetaData getEJBMetaData() throws RemoteException {
        throw new RemoteException("not supported by the stand-in");
    }

    public HomeHandle getHomeHandle() throws RemoteException {
        throw new RemoteException("not supported by the stand-in");
    }
}
