/*
 * Remote method calls between cluster nodes by object serialization. On the calling side, invoke
 * packs the accessor, the current user's login and password, the method name and the arguments
 * into an Invocation, then sends its bytes to the target node's address and port through
 * RPCProvider. It unpacks a Result, rethrowing its throwable or returning its value. On the
 * receiving side, the handler registered in the static block unpacks the Invocation, asks the
 * accessor for the target object, picks a method by name and argument count, and runs it as the
 * logged-in user; every outcome goes back as a serialized Result.
 */
package com.cydevia.cluster.rpc.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.cluster.info.NodeProperty;
import com.cydevia.cluster.rpc.IAccessor;
import com.cydevia.cluster.rpc.RPC;
import com.cydevia.core.util.ClassUtilities;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectMarshaller;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.rpc.IRPCLocal;
import com.cydevia.platform.internal.rpc.RPCProvider;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.IUserCredentials;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RPCImpl implements RPC {
    
    @NotNull private static final Logger log = Logger.getLogger("ClusterRPC");
    /**
     * Looked up once when the class loads; both the calling and the receiving side use it for
     * credentials and login.
     */
    @NotNull private static final ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    @NotNull private final ClusterService clusterService;

    /**
     * Sent inside every Invocation so the receiving node resolves the target object through it,
     * which is why IAccessor is serializable.
     */
    @NotNull private final IAccessor<?> accessor;
    
    
    static {
        // Runs at class load, after securityService is set, so a node can serve calls only once
        // this class has been loaded there.
        RPCProvider.getInstance().setLocalRPCHandler(new IRPCLocal() {
            
            @Override
            public @NotNull byte[] invokeLocally(@NotNull byte[] data) {
                return RPCImpl.invokedFromNetwork(data);
            }
        });
    }
    
    private @NotNull Result invokeOverNetwork(@NotNull ClusterNode node, @NotNull final Invocation invocation) {

        MeasureTime mt = null;        
        // The timer exists only with debug on; ok records whether a Result came back, for the
        // final log line.
        if (log.isDebugEnabled()) {            
            log.debug("invoking " + invocation.getMethod() + " at " + node.getNodeId());
            mt = new MeasureTime();
        }
        
        boolean ok = false;
        try {
            InetAddress nodeAddress = 
                    clusterService.info().getNodeProperty(node, NodeProperty.INET_ADDRESS);
            Integer nodePort = 
                    clusterService.info().getNodeProperty(node, NodeProperty.PORT);

            // A node missing either property cannot be reached; the exception is wrapped below
            // with the method and node.
            if (nodeAddress == null || nodePort == null) {
                throw new NullPointerException("nodeAddress or nodePort are null");
            }
            
            final byte[] b;
            try {
                b = ObjectMarshaller.serialize(invocation);
            } catch (IOException e) {
                throw new RuntimeException("Invocation not serializable", e);
            }            
            
            byte[] result = RPCProvider.getInstance().invokeRemotely(node.getNodeId(), nodeAddress, nodePort, b);
            
            try {
                Result outcome = (Result) ObjectMarshaller.deserialize(result);
                ok = true;
                return outcome;
            } catch (Exception ex) {
                throw new RuntimeException("Result not deserializable", ex);
            }
            
        } catch (RuntimeException e) {
            // Every runtime failure here, including missing properties and serialization errors,
            // is rethrown with the method name and node id attached.
            throw new RuntimeException("Failed to invoke method " + invocation.getMethod() + " at " + node.getNodeId(), e);
            
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("  " + (ok ? "OK" : "FAILED") + " in " + mt);
            }
        }
    }
    
    private static @NotNull byte[] invokedFromNetwork(@NotNull byte[] b) {
        
        Invocation invocation;
        // Nothing escapes before a Result is built: result and th start null, and whatever fails
        // is captured in th.
        Object result = null;
        Throwable th = null;
        IAccessor accessor = null;
        try {
            invocation = (Invocation) ObjectMarshaller.deserialize(b);
            accessor = invocation.getAccessor();
            final Object instance = accessor.getInstance();                
            result = invokeAsUser(invocation.getLogin(), invocation.getPassword(), instance,
                                  findMethod(instance.getClass(), invocation.getMethod(), invocation.getArgs()),
                                  invocation.getArgs());
        } catch (Throwable e) {
            // Any Throwable, Errors included, is caught so the caller gets it rethrown instead of
            // receiving no reply.
            th = e;
        }
        
        Result r = new Result(result, th);
        
        byte[] res;
        try {
            res = ObjectMarshaller.serialize(r);
        } catch (Exception ex) {
            // If the result or throwable cannot be serialized, the reply carries only the
            // serialization exception, so the caller still learns of the failure.
            r = new Result(null, ex);
            try {
                res = ObjectMarshaller.serialize(r);
            } catch (Exception ex2) {
                // Only when even that reply cannot be serialized does the handler throw to
                // RPCProvider.
                throw new IllegalStateException("Giving up :)", ex2);
            }
        }
        
        return res;
    }
    
    
    /**
     * Returns the first method whose name and parameter count match; for overloads with the same
     * count, the choice follows the order in which reflection lists them.
     */
    private static Method findMethod(Class clazz, String methodName, Object[] args) {
        
        // methods declared on interfaces are preferred over those of the class itself
        for (Class classInterface : ClassUtilities.createInterfacesList(clazz, true)) {
            for (Method m : classInterface.getMethods()) {
                if (isMatchingMethod(m, methodName, args)) {
                    return m;
                }
            }
        }
        
        // Only public methods are searched here, inherited ones included; for example, name "size"
        // with null args matches a public size() with no parameters.
        for (Method m : clazz.getMethods()) {
            if (isMatchingMethod(m, methodName, args)) {
                return m;
            }
        }
        
        throw new IllegalArgumentException("Method '" + methodName + "' " + 
                                           "with " + (args != null ? args.length : 0) + " arguments not found in " + clazz);
    }
    
    private static boolean isMatchingMethod(Method m, String name, Object[] args) { 
        // compare by name and argument size, not types for the moment
        int argsCount = args != null ? args.length : 0;
        if (name.equals(m.getName()) && m.getParameterTypes().length == argsCount) {
            return true;
        }
        return false;    
    }
    
    private static @Nullable Object invokeAsUser(@Nullable String login, @Nullable String pass,  
                                                 @Nullable final Object object,
                                                 @NotNull final Method method, 
                                                 @Nullable final Object... args) throws Exception {
        // Calls without a login are refused; with one, the user is authenticated with the given
        // password and the method runs inside that user's subject.
        if (login != null) {            
            final Subject subject = securityService.login(login, pass, log.getName());
            try {
                return securityService.doAsUser(subject, new PrivilegedExceptionAction<Object>() {

                    @Override
                    public Object run() throws Exception {
                        return invokeMethod(object, method, args);
                    }});
            } catch (PrivilegedActionException pae) {
                // Unwraps the action exception so the caller sees the method's own exception; a
                // non-Exception cause leaves the wrapper thrown.
                Throwable cause = pae.getCause();
                throw cause instanceof Exception ? (Exception) cause : pae;
            }
        } else {
            throw new SecurityException("Invocation of " + method.getName() + " without login refused");
        }
    }
    
    private static @Nullable Object invokeMethod(@Nullable Object object, @NotNull Method method, 
                                                 @Nullable Object... args) throws Exception {
        try {
            // Null arguments become an empty array, matching the zero count used when the method
            // was chosen.
            return method.invoke(object, args != null ? args : new Object[] {});
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            // The target method's own exception is thrown rather than the reflection wrapper; an
            // Error cause keeps the wrapper.
            throw cause instanceof Exception ? (Exception) cause : ite;
        }
    }
    
    
    /**
     * Wire form of a call; the login and password travel with it so the receiving node can log in
     * as the same user.
     */
    private static class Invocation implements Serializable {

        private static final long serialVersionUID = -2723562707573334756L;

        @NotNull private final IAccessor accessor;
        private final String login;
        private final @Nullable String pass;
        @NotNull private final String method;
        private final @Nullable Object[] args;
        
        public Invocation(@NotNull IAccessor accessor, @Nullable String login, @Nullable String pass,
                          @NotNull String method, @Nullable Object... args) {
            this.accessor = accessor;
            this.login = login;
            this.pass = pass;
            this.method = method;
            this.args = args;
        }

        public @NotNull IAccessor getAccessor() {
            return accessor;
        }

        public @NotNull String getLogin() {
            return login;
        }

        public @Nullable String getPassword() {
            return pass;
        }

        public @NotNull String getMethod() {
            return method;
        }

        public @Nullable Object[] getArgs() {
            return args;
        }
    }
    
    /**
     * Wire form of a reply: the method's return value or the throwable produced, and the handler
     * sets at most one of them.
     */
    private static class Result implements Serializable {
        private static final long serialVersionUID = 1L;
        private final @Nullable Object result;
        private final @Nullable Throwable th;
        
        public Result(@Nullable Object result, @Nullable Throwable th) {
            this.result = result;
            this.th = th;
        }
        
        public @Nullable Object getResult() {
            return result;
        }
        
        public @Nullable Throwable getThrowable() {
            return th;
        }
    }
    
    
    public RPCImpl(@NotNull ClusterService clusterService, @NotNull IAccessor<?> accessor) {
        this.clusterService = clusterService;
        this.accessor = accessor;
    }
    
    @Override
    public @Nullable Object invoke(@NotNull ClusterNode node, @NotNull String method, @Nullable Object[] args) {      
        // With no current credentials the login is null, which the receiving node refuses with a
        // SecurityException that comes back in the Result.
        IUserCredentials creds = securityService.getCurrentUserCredentials(null);
        String login = creds != null ? creds.getLoginId() : null;
        String pass = creds != null ? creds.getPassword() : null;
        
        Invocation invocation = new Invocation(accessor, login, pass, method, args);        
        Result r = invokeOverNetwork(node, invocation);
        
        Throwable th = r.getThrowable();
        // A remote throwable is raised through ThrowableUtils.rethrowAsUnchecked, with a
        // RuntimeException wrapping it as the second argument; the value is returned only when
        // none came back.
        if (th != null) {
            ThrowableUtils.rethrowAsUnchecked(th, new RuntimeException(th));
        }
        return r.getResult();
    }

}
