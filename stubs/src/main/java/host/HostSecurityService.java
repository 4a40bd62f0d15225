package host;

import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.IUserCredentials;

import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's security service. Sign-in is not rebuilt: login gives a
 * subject naming the user, the doAs methods run the action, and there are current credentials
 * only while running as a user.
 */
public class HostSecurityService implements ISecurityService {

    @NotNull
    private static final ThreadLocal<IUserCredentials> currentCredentials = new ThreadLocal<>();

    @NotNull
    @Override
    public Subject login(@NotNull String user, @Nullable String password, @Nullable String context) {
        Subject subject = new Subject();
        Principal principal = () -> user;
        subject.getPrincipals().add(principal);
        subject.getPrivateCredentials().add(new IUserCredentials() {
            @Override
            public String getLoginId() {
                return user;
            }

            @Override
            public String getPassword() {
                return password;
            }
        });
        return subject;
    }

    @Override
    public <T> T doAsUser(@NotNull Subject subject, @NotNull PrivilegedExceptionAction<T> action)
            throws PrivilegedActionException {
        IUserCredentials previous = currentCredentials.get();
        currentCredentials.set(subject.getPrivateCredentials(IUserCredentials.class).iterator().next());
        try {
            return action.run();
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        } finally {
            currentCredentials.set(previous);
        }
    }

    @Override
    public <T> T doAsSystemUser(@NotNull PrivilegedAction<T> action) {
        return action.run();
    }

    @Nullable
    @Override
    public IUserCredentials getCurrentUserCredentials(@Nullable Subject subject) {
        return currentCredentials.get();
    }
}
