package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's service dispatch. An app names its services in the class path
 * resource mservice/{cloud}.{app}.properties (service name = class name); a call makes the
 * service and runs its public method of that name and argument count.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Object service = getService(cloudId, appId, serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDException(e.getCause().getMessage(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage(), e);
                }
            }
        }
        throw new KDException(String.format("%s has no method %s", serviceName, methodName));
    }

    public static Object getService(String cloudId, String appId, String serviceName) {
        String resource = String.format("mservice/%s.%s.properties", cloudId, appId);
        Properties services = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(resource)) {
            if (null != in) {
                services.load(in);
            }
            String className = services.getProperty(serviceName);
            if (null == className) {
                throw new KDException(String.format("no service %s in %s", serviceName, resource));
            }
            // A fresh instance is made in this process for every call, whereas the platform
            // dispatches the call to the app that hosts the service.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
