/*
 * Names the realtime database extension and gives the string codes for its events. These cover
 * reference writes and their success or failure, transaction progress and completion, value and
 * child listeners, single reads, and operations queued for disconnect. All members are static
 * string fields.
 */
package selreNex;

public class ExConsts {

    /**
     * Extension name, in the same reverse-domain form as the core and auth extensions' names.
     */
    public static String ANE_NAME = "com.zalvolio.air.extensions.firebase.realtimeDB";

    // DBReference operations and transactions
    public static String DB_DBReference_removeValue_SUCCESS = "onDbReferenceRemoveValueSuccess";
    public static String DB_DBReference_removeValue_FAILURE = "onDbReferenceRemoveValueFailure";
    public static String DB_DBReference_setPriority_SUCCESS = "onDbReferenceSetPrioritySuccess";
    public static String DB_DBReference_setPriority_FAILURE = "onDbReferenceSetPriorityFailure";
    public static String DB_DBReference_setValue_SUCCESS = "onDbReferenceSetValueSuccess";
    public static String DB_DBReference_setValue_FAILURE = "onDbReferenceSetValueFailure";
    public static String DB_DBReference_updateChildren_SUCCESS = "onDbReferenceUpdateChildrenSuccess";
    public static String DB_DBReference_updateChildren_FAILURE = "onDbReferenceUpdateChildrenFailure";
    /**
     * Transactions have one code for progress while a transaction runs and separate codes for a
     * successful and a failed completion.
     */
    public static String TRANSACTION_PROGRESS = "onDbReferenceRunTransactionDo";
    public static String TRANSACTION_COMPLETE = "onDbReferenceRunTransactionCompleteSuccess";
    public static String TRANSACTION_FAILURE = "onDbReferenceRunTransactionCompleteFailure";

    /**
     * Codes for a persistent value listener. The single-read pair below has the same shape with a
     * Single prefix.
     */
    public static String VALUE_CHANGED = "onValueChanged";
    public static String VALUE_CHANGE_FAILED = "onValueChangeFailed";

    // childEvents
    public static String CHILD_ADDED = "onChildAdded";
    /**
     * There is one code for each kind of child event, plus CHILD_FAILED for a listener that fails.
     */
    public static String CHILD_CHANGE = "onChildChanged";
    public static String CHILD_REMOVED = "onChildRemoved";
    public static String CHILD_MOVED = "onChildMoved";
    public static String CHILD_FAILED = "onChildFailed";

    // single events
    public static String SINGLE_VALUE_CHANGED = "onSingleValueChanged";
    public static String SINGLE_VALUE_CHANGE_FAILED = "onSingleValueChangeFailed";

    // DBRef.whenDisconnect
    public static String DBWhenDisconnect_CANCEL_FAILURE = "onDisconnectCancelFailure";
    /**
     * Each of the four disconnect operations (cancel, removeValue, setValue and updateChildren)
     * has exactly one SUCCESS code and one FAILURE code.
     */
    public static String DBWhenDisconnect_CANCEL_SUCCESS = "onDisconnectCancelSuccess";
    public static String DBWhenDisconnect_removeValue_FAILURE = "onDisconnectRemoveValueFailure";
    public static String DBWhenDisconnect_removeValue_SUCCESS = "onDisconnectRemoveValueSuccess";
    public static String DBWhenDisconnect_setValue_FAILURE = "onDisconnectSetValueFailure";
    public static String DBWhenDisconnect_setValue_SUCCESS = "onDisconnectSetValueSuccess";
    public static String DBWhenDisconnect_updateChildren_SUCCESS = "onDisconnectUpdateChildrenSuccess";
    public static String DBWhenDisconnect_updateChildren_FAILURE = "onDisconnectUpdateChildrenFailure";
}
