package stubs.ejb;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * STAND-IN for an EJB container's naming service; there is no EJB container here.
 * A JNDI initial context factory (set by jndi.properties or the system property
 * java.naming.factory.initial) whose context answers lookup() for the names that
 * ejb-beans.properties lists (JNDI name = bean class) with a BeanHome of that bean.
 * Every other operation of the context is refused.
 */
public class ContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (method.getName().equals("close")) {
                    return null;
                }
                if (!method.getName().equals("lookup")) {
                    throw new OperationNotSupportedException(method.getName());
                }
                String name = String.valueOf(args[0]);
                String beanClass = beans().getProperty(name);
                if (beanClass == null) {
                    throw new NameNotFoundException(name);
                }
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                return new BeanHome(Class.forName(beanClass, true, loader));
            }
        });
    }

    private static Properties beans() throws java.io.IOException {
        Properties beans = new Properties();
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("ejb-beans.properties");
        if (in != null) {
            try {
                beans.load(in);
            } finally {
                in.close();
            }
        }
        return beans;
    }
}
