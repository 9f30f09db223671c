package jp.co.fenrovex.bsd.ad.sdk.core.util.misc;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Class to control execution of task (synchronous processing).
 * <p>
 * Tasks are grouped by name, and tasks of the same group run one at a time.
 * <ul>
 * <li>High priority: waits until no non-priority task is running, then runs in order of arrival
 * <li>Normal: waits while high priority tasks are pending
 * </ul>
 */
public class SyncController {

    /**
     * Wait time until the task to be executed at the next appears (milliseconds)
     */
    private static final int WAITING_TASK_MILLISECONDS = 20;

    /**
     * A group of tasks (screens) that frequently access memory
     */
    public static final String GROUP_WITH_MUCH_MEMORY = "group_using_lots_of_memory";
    /**
     * Space for class instance storage
     */
    private static final Map<String, SyncController> INSTANCES = new HashMap<>();
    /**
     * Lock to access the class instance storage
     */
    private static final Object LOCK = new Object();

    /**
     * Execute a task in the given group with the given priority.
     */
    public static void execute(String group, Priority priority, Task task) {
        SyncController syncController = getInstance(group);
        // A new object on each call, so tokens differ under equals and remove takes out only this
        // call's entry.
        Object token = new Object();

        // Run as a priority or non-priority task
        try {
            if (priority == Priority.HIGH) {
                // Both branches block the calling thread until the task has run.
                syncController.executeHighPriorityTask(token, task);
            } else {
                syncController.executeNonePriorityTask(token, task);
            }
        } finally {
            // find and remove the instance if no other task is executed for each group
            removeInstanceIfNoTaskExists(group);
        }
    }

    /**
     * Execute high priority task after non-priority tasks are finished, in order of arrival.
     */
    private void executeHighPriorityTask(Object token, Task task) {
        // 1. Put the token on at the beginning of the event. Do not let events proceed to normal tasks.

        mPriorTasks.add(token);

        // 2. Waiting for normal priority tasks
        while (mNonPriorTasks.size() != 0) {
            // The token was added before this wait, so normal tasks that have not registered yet
            // hold back while the running ones drain. The loop polls every 20 ms.
            Util.sleep(WAITING_TASK_MILLISECONDS);
        }

        // 3. Wait until this token is first in line
        while (!token.equals(mPriorTasks.get(0))) {
            // Tokens are served in the order they were added, so high priority tasks run first
            // come, first served.
            Util.sleep(WAITING_TASK_MILLISECONDS);
        }

        // 4. Processing execution
        try {
            synchronized (mLock) {
                // mLock lets only one task of this group run at a time, whatever its priority.
                task.onCalled();
            }
        } finally {
            // 5. After execution, remove your token.
            mPriorTasks.remove(token);
        }
    }

    /**
     * Execute normal priority task
     */
    private void executeNonePriorityTask(Object token, Task task) {
        // 1. Wait while priority tasks are pending
        while (mPriorTasks.size() != 0) {
            // Waits until the high priority list is empty, including tasks that are still queued
            // and not yet running.
            Util.sleep(WAITING_TASK_MILLISECONDS);
        }

        // 2. Put your token into the task list
        mNonPriorTasks.add(token);

        // 3. Processing execution
        try {
            synchronized (mLock) {
                task.onCalled();
            }
        } finally {
            // 4. After execution, remove your token.
            mNonPriorTasks.remove(token);
        }
    }

    /**
     * Acquire a class instance of a task control that controls tasks registered for each group.
     */
    private static SyncController getInstance(String group) {
        synchronized (LOCK) {
            // There is one instance per group name, and the map is only touched under LOCK.
            if (INSTANCES.containsKey(group)) {

                // If the class instance already exists, return it.
                SyncController existing = INSTANCES.get(group);
                existing.mUsers++;
                return existing;
            } else {

                // If it does not exist, create and return
                SyncController syncController = new SyncController();
                syncController.mUsers++;
                INSTANCES.put(group, syncController);

                return syncController;
            }
        }
    }

    /**
     * Search and delete class instances for each group, if no other tasks are executed.
     */
    private static void removeInstanceIfNoTaskExists(String group) {
        synchronized (LOCK) {

            // Nothing to do if no instance exists for the group
            SyncController syncController = INSTANCES.get(group);
            if (syncController == null) {
                return;
            }

            // When processing is not performed, remove the information on the class instances for each group.
            syncController.mUsers--;
            if (syncController.mUsers == 0 && syncController.mNonPriorTasks.size() == 0
                    && syncController.mPriorTasks.size() == 0) {
                // The instance is dropped once no caller holds it and both lists are empty, so a
                // later call for this group gets a new instance.
                INSTANCES.remove(group);
            }
        }
    }

    private final SynchronizedTasks mNonPriorTasks;
    private final SynchronizedTasks mPriorTasks;
    private final Object mLock;
    /**
     * Number of callers currently holding this instance; accessed only under LOCK
     */
    private int mUsers;

    public enum Priority {
        HIGH,
        NONE
    }

    private SyncController() {
        mNonPriorTasks = new SynchronizedTasks();
        mPriorTasks = new SynchronizedTasks();
        mLock = new Object();
    }

    /**
     * Synchronization Enabled list class
     */
    private static class SynchronizedTasks {

        private final List<Object> tasks;

        private SynchronizedTasks() {
            tasks = new LinkedList<>();
        }

        /**
         * Each method is synchronized on this object, so every single call is atomic on the list.
         */
        synchronized void add(Object task) {
            tasks.add(task);
        }

        synchronized void remove(Object task) {
            tasks.remove(task);
        }

        synchronized int size() {

            return tasks.size();
        }

        synchronized Object get(int i) {

            return tasks.get(i);
        }
    }

    /**
     * Implementing the task to execute
     */
    public interface Task {

        void onCalled();
    }
}
