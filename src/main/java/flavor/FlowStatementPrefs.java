package flavor;

/**
 * Whether the flow (data usage) statement must be accepted before the app goes online. This
 * flavor has none to show.
 */
public class FlowStatementPrefs {

    public static boolean isNeedShowFlowStatement() {
        return false;
    }
}
