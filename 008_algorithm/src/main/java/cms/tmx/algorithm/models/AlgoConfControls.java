/*
 * Decides from configuration whether algorithm time limits are enforced. limitTime reads the
 * algo.time.limit setting only when client_env is one of five recognised environments, and
 * otherwise enforces the limit.
 */
package cms.tmx.algorithm.models;

import cms.tmx.core.MConfService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AlgoConfControls {
    private static final String LIMIT_TIME ="algo.time.limit";
    @Inject
    private MConfService cs;
    /**
     * 判断当前客户端环境是否为已知环境
     */
    public boolean canOperationVersion() {
        String env = cs.getValue("client_env");
        switch (env) {
            case "prod":
            case "dev":
            case "test":
            case "exp":
            case "integ":
                return true;
            default:
                return false;
        }
    }

    public boolean limitTime() {
        if(canOperationVersion()) {
            // An absent key counts as true, so the limit stays on unless the setting explicitly
            // turns it off.
            return cs.getValueAsBool(LIMIT_TIME, true);
        }
        return true;
    }

}
