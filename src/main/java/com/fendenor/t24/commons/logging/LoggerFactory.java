package com.fendenor.t24.commons.logging;

import com.fendenor.t24.commons.logging.impl.JavaLoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Logging interface layer which can be used as a wrapper around a concrete
 * logging implementations such as Log4j or java.util.logging
 *
 * Implementations of this class must be provided as follows:
 *
 * If you have a class named com.fendenor.t24.commons.logging.impl.Log4jLoggerFactory.java .. then ..
 * <ol>
 * <li>Add a text file to your jar named /META-INF/services/com.fendenor.t24.commons.logging.LoggerFactory</li>
 * <li>Ensure that the text file contains the fully qualified class name
 * "com.fendenor.t24.commons.logging.impl.Log4jLoggerFactory" (without any other characters)</li>
 * </ol>
 *
 * NB.
 * the classname must implement LoggerFactory.
 * The JVM System Properties will be the first place checked for this. ( ie. -Dcom.fendenor.t24.commons.logging.LoggerFactory=your.implementation.LoggerFactory)
 * And failing that the META-INF resource as described above.
 * If neither yields a usable factory, JavaLoggerFactory is used.
 */

public abstract class LoggerFactory
{
    public static final String FACTORY_CLASS_PROPERTY =  "com.fendenor.t24.commons.logging.LoggerFactory";
    public static final String RESOURCE_ID = "META-INF/services/" + FACTORY_CLASS_PROPERTY;
    private static final LoggerFactory FACTORY;

    static
    {
        LoggerFactory f = null;
        ArrayList storedMessages = new ArrayList();

        //
        // try and load an implementation from a system property
        //
        String loggerFactoryClassname = System.getProperty(FACTORY_CLASS_PROPERTY);
        f = resolveLoggerFactory(loggerFactoryClassname, storedMessages);

        //
        // if we havent yet found a valid loggerFactory class then try and load an implementation from a resource, ie. a file stored in jar com.../META-INF/service
        //
        if (f == null)
        {
            storedMessages.add("Lookup from property failed - switching to lookup from resource");
            loggerFactoryClassname = null;

            try
            {
                ClassLoader classLoader = LoggerFactory.class.getClassLoader();
                InputStream is = classLoader.getResourceAsStream(RESOURCE_ID);

                if (is == null)
                {
                    storedMessages.add("Could not load resource file: " + RESOURCE_ID);
                }
                else
                {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    loggerFactoryClassname = rd.readLine();
                    rd.close();
                }

            }
            catch (IOException e)
            {
                storedMessages.add("Problem getting factory class name from resource file: " + RESOURCE_ID);
            }

            f = resolveLoggerFactory(loggerFactoryClassname, storedMessages);
        }

        //
        // if we havent yet found a valid loggerFactory class then fall back to JavaLoggerFactory.
        //
        if (f == null)
        {
            storedMessages.add("Switching to JavaLoggerFactory");
            f = new JavaLoggerFactory();
        }

        FACTORY = f;

        Logger initLogger = getLogger(LoggerFactory.class);

        Iterator iter = storedMessages.iterator();
        while (iter.hasNext())
        {
            initLogger.warn(iter.next());
        }

        initLogger.info("Initialization Complete");
    }

    protected abstract Logger createLogger(String namespace);

    public static Logger getLogger(Class cls)
    {
        return getLogger(cls.getName());
    }

    public static Logger getLogger(String namespace)
    {
        return FACTORY.createLogger(namespace);
    }


    private static LoggerFactory resolveLoggerFactory(String loggerFactoryClassname, List messageStore)
    {

        if ((loggerFactoryClassname == null) || (loggerFactoryClassname.equals("")))
        {
            return null;
        }

        LoggerFactory f = null;

        try
        {
            Class factoryClass = Class.forName(loggerFactoryClassname);
            f = (LoggerFactory) factoryClass.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            messageStore.add("Class not found: " + loggerFactoryClassname);
        }
        catch (InstantiationException e)
        {
            messageStore.add("Class instantiation failure for: " + loggerFactoryClassname);
        }
        catch (IllegalAccessException e)
        {
            messageStore.add("Illegal access when instantiating class " + loggerFactoryClassname);
        }
        catch (ClassCastException e)
        {
            messageStore.add("Could not cast " + loggerFactoryClassname + " to a LoggerFactory");
        }

        return f;
    }

}
