// Stand-in for the PassGuard keyboard SDK's doAction: an action that the keyboard runs.
package cn.passguard;

public interface doAction {
    void doActionFunction();
}
