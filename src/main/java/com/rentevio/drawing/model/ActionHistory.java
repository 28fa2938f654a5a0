/*
 * Keeps an ordered list of actions plus a cursor at the current one, giving undo and redo over a
 * linear history. New actions go through createActionWithId, which picks an id one past the last
 * action and an order number from nextId, then addAction drops any redo tail before appending.
 * Undo either deletes an uncommitted current action or just moves the cursor back; redo moves it
 * forward. getActionsSinceClear yields what is visible after the most recent clear up to the
 * cursor. cursor is -1 while the list is empty.
 */
package com.rentevio.drawing.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作历史
 */
public class ActionHistory implements Parcelable {
    /**
     * 操作列表
     */
    private List<Action> actions;
    /**
     * 当前操作索引
     */
    private int cursor = -1;
    /**
     * 下一个顺序编号
     */
    private int nextId;

    /**
     * SystemClock.uptimeMillis counts from boot, not wall-clock time; the parcel restores the
     * original value rather than re-reading the clock.
     */
    private final long createdAt;

    public ActionHistory() {
        createdAt = SystemClock.uptimeMillis();
    }

    private void removeRange(int fromIndex, int toIndex) {
        // Clears the half-open index range [fromIndex, toIndex) through a subList view.
        getActions().subList(fromIndex, toIndex).clear();
    }

    private ActionHistory setNextId(int nextId) {
        this.nextId = nextId;
        return this;
    }

    private ActionHistory setCursor(int cursor) {
        this.cursor = cursor;
        return this;
    }

    public Action createAction() {
        return createActionWithId(-1);
    }

    public Action createActionWithId(int order) {
        // The id is taken before addAction truncates, so with ids 0,1,2 and cursor 0 the new
        // action gets id 3 and the list becomes ids 0 and 3.
        int id = 0;

        int actionSize = getActions().size();
        if (actionSize > 0) {
            Action lastAction = getActions().get(actionSize - 1);

            // 新操作的 ID 接在最后一个操作之后
            id = lastAction.getId() + 1;
        }

        // Example from empty: createAction gives order 1, then 2; createActionWithId(5) gives
        // order 5 and nextId 5; createFirstAction then gives order 0 and nextId stays 5.
        if (order == -1) {
            setNextId(getNextId() + 1);
            order = getNextId();
        } else {
            // 更新 nextId
            setNextId(Math.max(order, getNextId()));
        }

        Action action = new Action(id, order);
        addAction(action);
        return action;
    }

    public void addAction(Action action) {
        // 如果当前索引不指向最后一个操作，从下一个到最后一个元素都删掉
        if (getCursor() != getActions().size() - 1) {
            removeRange(getCursor() + 1, getActions().size());
        }

        setCursor(getCursor() + 1);
        getActions().add(action);

        // 如果发现清空操作，编号从 0 开始计算
        if (action.isClear()) {
            setNextId(0);
        }
    }

    /**
     * 创建顺序编号为 0 的操作
     */
    public Action createFirstAction() {
        return createActionWithId(0);
    }

    /**
     * Requires a current action. Only uncommitted actions are removed; removal is by object, and
     * later actions shift down.
     */
    public void removeCurrent() {
        if (!getCurrent().isCommitted()) {
            getCurrent().setDirty(true);
            getActions().remove(getCurrent());
            setCursor(getCursor() - 1);
        }
    }

    public Action getCurrent() {
        // Returns null when the cursor is -1 or past the end.
        if (getActions().size() > getCursor() && getCursor() >= 0) {
            return getActions().get(getCursor());
        }
        return null;
    }

    public List<Action> getActionsSinceClear() {
        // 获取上次清屏后的操作
        int lastClearIndex = -1;
        // Only actions up to the cursor count, so a clear that sits in the redo tail is ignored.
        for (int i = 0; i <= getCursor(); i++) {
            Action action = getActions().get(i);
            if (action.isClear()) {
                lastClearIndex = i;
            }
        }
        // Also covers an empty history: the loop never runs and -1 equals the cursor. Example:
        // Draw, Clear, Draw, Draw with cursor 3 returns indices 2 and 3.
        if (lastClearIndex == getCursor()) {
            return new ArrayList<>();
        }

        // A live view over the list; adding or removing actions afterwards makes further use of it
        // throw ConcurrentModificationException.
        return getActions().subList(lastClearIndex + 1, getCursor() + 1);
    }

    public boolean canUndo() {
        // Requires cursor above 0, so the action at index 0 can never be undone.
        return getCursor() > 0;
    }

    public boolean canRedo() {
        return getCursor() < getActions().size() - 1;
    }

    public boolean undo() {
        boolean undoed = false;
        if (canUndo()) {
            // An uncommitted current action is deleted and cannot be redone; a committed one stays
            // in the list for redo.
            if (!getCurrent().isCommitted()) {
                removeCurrent();
            } else {
                setCursor(getCursor() - 1);
            }
            undoed = true;
        }
        return undoed;
    }

    public boolean redo() {
        boolean redoed = false;
        if (canRedo()) {
            setCursor(getCursor() + 1);
            redoed = true;
        }
        return redoed;
    }

    public List<Action> getActions() {
        if (actions == null) {
            actions = new ArrayList<>();
        }
        return actions;
    }

    public int getNextId() {
        return nextId;
    }

    public int getCursor() {
        return cursor;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<Action> actions = getActions();
        dest.writeInt(actions.size());     // 集合大小
        for (Action action : actions) {
            dest.writeParcelable(action, flags);
        }

        // Written after the actions, matching the read order in the Parcel constructor.
        dest.writeInt(cursor);
        dest.writeInt(nextId);

        dest.writeLong(createdAt);
    }

    public static final Creator<ActionHistory> CREATOR = new Creator<ActionHistory>() {
        @Override
        public ActionHistory createFromParcel(Parcel source) {
            return new ActionHistory(source);
        }

        @Override
        public ActionHistory[] newArray(int size) {
            return new ActionHistory[size];
        }
    };

    private ActionHistory(Parcel in) {
        List<Action> actions = getActions();

        int len = in.readInt();
        for (int i = 0; i < len; i++) {
            actions.add((Action) in.readParcelable(Action.class.getClassLoader()));
        }

        cursor = in.readInt();
        nextId = in.readInt();

        createdAt = in.readLong();
    }
}
