/*
 * Turns activity lifecycle calls, events and activity pings into Envelope records queued on two
 * senders. onResume and onPause must alternate. On resume, the stored last pause time decides what
 * happens: a resume within pauseDelayMs cancels the pending timer, one past the session timeout
 * closes the old session and opens a new one, and anything in between continues the session. On
 * pause, the pause time is persisted and timerCallback is scheduled, which flushes hourly event
 * counts. Simple events are counted in memory per clock hour, while attributed events are queued
 * and sent at once. onActive records the first ping in each hour and sends the recorded times.
 */
package com.evrovan.plus.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.Envelope;
import com.evrovan.plus.model.StateException;
import com.evrovan.plus.model.data.ActiveTimes;
import com.evrovan.plus.model.data.ActivityInfo;
import com.evrovan.plus.model.data.CustomEvent;
import com.evrovan.plus.model.data.EventCounts;
import com.evrovan.plus.model.data.SessionInfo;
import com.evrovan.plus.util.AppVersionUtil;
import com.evrovan.plus.util.DeviceInfoProvider;
import com.evrovan.plus.util.JsonUtil;
import com.evrovan.plus.util.Logger;
import com.evrovan.plus.util.PrefsHelper;
import com.evrovan.plus.util.Ticker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理session按规则切分算法， session统计数据计算
 */
public class SessionTracker {
    private static final String tag = SessionTracker.class.getCanonicalName();

    private static SessionTracker instance;

    private SessionSender sessionSender;
    private SessionSender eventSender;

    private String appVersion;

    /**
     * Non-zero only between onResume and onPause, which is how unbalanced calls are detected.
     */
    private static long resumeTime = 0;
    /**
     * Grace period after a pause. A resume inside it cancels the pending timer flush and keeps the
     * session.
     */
    private static long pauseDelayMs = 3000;
    /**
     * End of the current hourly counting window. While it is 0, the first onEvent flushes at once
     * and opens a window.
     */
    private static long eventCountsEnd = 0;
    private static long lastActiveTime = 0;
    private static long activeWindowEnd = 0;

    /**
     * Guarded by this. A flush replaces the whole map so counting can continue during the send.
     */
    private Map<String, Integer> eventCounts = new HashMap<>();
    private List<Long> activeTimes = null;
    /**
     * When false, per-activity durations are never written to or read from session_activities.
     */
    private boolean recordActivities = false;
    private final Map<String, Long> activityStartTimes = new HashMap<>();

    /**
     * Rounds down to the hour in the default time zone and then adds an hour. Example:
     * 10:25:30.400 becomes 11:00:00.000, and exactly 11:00:00.000 becomes 12:00:00.000.
     */
    static long nextHour(final long nowMs) {
        Calendar nextHour = Calendar.getInstance();
        nextHour.setTimeInMillis(nowMs);
        nextHour.clear(Calendar.MINUTE);
        nextHour.clear(Calendar.SECOND);
        nextHour.clear(Calendar.MILLISECOND);
        nextHour.add(Calendar.HOUR_OF_DAY, 1);
        return nextHour.getTimeInMillis();
    }

    /**
     * Lazy singleton. Only the first caller's context is used to build it.
     */
    public static synchronized SessionTracker getInstance(Context context) {
        if (instance == null) {
            instance = new SessionTracker(context);
        }

        return instance;
    }

    /**
     * The timerHandler field initializer runs before this body, so the handler assigned here is
     * the one kept. Callbacks run on the RTReportTimer thread.
     */
    private SessionTracker(Context context) {
        appVersion = DeviceInfoProvider.getInstance(context).getAppVer();
        sessionSender = SessionSender.getSessionSender(context);
        eventSender = EventSender.getEventSender(context);

        HandlerThread timerThread = new HandlerThread("RTReportTimer");
        timerThread.start();
        timerHandler = new Handler(timerThread.getLooper());
    }

    /**
     * Sets the window only while it is unset, so repeated resumes do not shift an open window.
     */
    private void initEventCountsWindow(final long nowMs) {
        if (eventCountsEnd == 0) {
            eventCountsEnd = nextHour(nowMs);
        }
    }

    /**
     * Loads each value only while it is unset. If no stored JSON exists or it parses to null, an
     * empty list is used. A stored time of 0 gives a window end one hour after the epoch, so the
     * first onActive always records.
     */
    private void loadActiveState(Context context) {
        if (lastActiveTime == 0) {
            lastActiveTime = PrefsHelper.getLong(context, "last_active_time", 0);
        }

        if (activeWindowEnd == 0) {
            activeWindowEnd = nextHour(lastActiveTime);
        }

        if (activeTimes == null) {
            String json = PrefsHelper.getString(context, "active_time", null);
            if (json != null) {
                Type longListType = new TypeToken<ArrayList<Long>>(){}.getType();
                activeTimes = (List<Long>) JsonUtil.fromJson(json, longListType);
            }

            if (activeTimes == null) {
                activeTimes = new ArrayList<Long>();
            }
        }
    }

    /**
     * The map is swapped under the lock and sent outside it. start is the window's opening hour,
     * for example an end of 11:00 gives 10:00. A new window is then opened from nowMs, even if
     * several hours have passed.
     */
    private void flushEventCounts(final long nowMs) {
        Map<String, Integer> anEventCounts = null;
        synchronized (this) {
            if (eventCounts.size() > 0) {
                anEventCounts = eventCounts;
                eventCounts = new HashMap<>();
            }
        }

        if (anEventCounts != null) {
            EventCounts info = new EventCounts();
            info.counts = anEventCounts;
            info.start = eventCountsEnd - 3600000L;
            eventSender.add(new Envelope(5, nowMs, appVersion, info));
        }

        eventCountsEnd = nextHour(nowMs);
        Logger.debug(tag, "endEventCounts at: " + nowMs);
    }

    private void handleResume(Context context, long nowMs) {
        initEventCountsWindow(nowMs);
        String className = context.getClass().getName();
        SharedPreferences pref = PrefsHelper.getPrefs(context);
        if (pref == null) {
            throw new RuntimeException("pref == null in " + className + " at " + nowMs);
        }
        activityStartTimes.put(className, nowMs);

        Logger.debug(tag, "onResume for " + className);

        SharedPreferences.Editor editor = pref.edit();

        Long activateTime = pref.getLong("activate_time", 0L);
        if (activateTime == 0) {
            editor.putLong("activate_time", nowMs);
        }

        int prevVersion = pref.getInt("version_code", 0);
        int versionCode = AppVersionUtil.getVersionCode(context);
        // On upgrade, the session keys are cleared and committed before they are read below. The
        // stored pause time therefore reads 0, no end record is made, and a new session starts
        // with interval 0.
        if (prevVersion != 0 && versionCode != prevVersion) {
            // App 升级
            Logger.info(tag, "restart session after upgrade in " + className);
            editor.putInt("version_code", versionCode);
            editor.remove("session_start_time");
            editor.remove("last_resume_time");
            editor.remove("last_pause_time");
            if (recordActivities) {
                editor.remove("session_activities");
            }

            editor.commit();
        }

        long startTime = pref.getLong("session_start_time", 0);
        long prevPauseEndTime = pref.getLong("last_pause_time", 0);
        // A non-zero resumeTime means the previous resume was never paused.
        if (resumeTime > 0) {
            throw new StateException("onPause not called after onResume in " + className + " at " + nowMs);
        } else if (prevPauseEndTime + pauseDelayMs > nowMs) {
            timerHandler.removeCallbacks(timerCallback);
       } else if (prevPauseEndTime + SogouPlus.getSessionTimeout() < nowMs) {
            if (prevPauseEndTime > 0) {
                long endTime = prevPauseEndTime;
                long durationMs = endTime - startTime;
                Logger.debug(tag, "End last session in " + className + ". last session time: "
                        + durationMs / 1000 + "s");
                SessionInfo sessionInfo = new SessionInfo();
                sessionInfo.start = startTime;
                sessionInfo.duration = durationMs;
                if (recordActivities) {
                    sessionInfo.activities = new ArrayList<>();
                    String sessionActivities = pref.getString("session_activities", "");
                    if (!TextUtils.isEmpty(sessionActivities)) {
                        editor.remove("session_activities");
                        // Activities are stored as comma-joined JSON objects, so brackets turn
                        // them into an array.
                        sessionActivities = '[' + sessionActivities + ']';
                        sessionInfo.activities = (List<ActivityInfo>) JsonUtil.fromJson(sessionActivities, new TypeToken<List<ActivityInfo>>(){}.getType());
                    }
                }

                sessionSender.add(new Envelope(1, nowMs, appVersion, sessionInfo));
            }

            Logger.debug(tag, "Start new session in " + className + ". start at: " + nowMs / 1000 + "s");
            editor.putLong("session_start_time", nowMs);
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.start = nowMs;
            if (prevPauseEndTime > 0) {
                // Interval is the gap since the previous pause. Example: a pause at 1,000,000 and
                // a resume at 1,900,000 give 900,000 ms.
                sessionInfo.interval = nowMs - prevPauseEndTime;
            } else {
                sessionInfo.interval = 0;
            }

            sessionSender.add(new Envelope(0, nowMs, appVersion, sessionInfo));
        } else {
            Logger.debug(tag, "Continue last session in " + className + ", start from " + startTime);
        }

        // On first install, the version is stored so later upgrades can be detected.
        if (prevVersion == 0) {
            // 新安装
            editor.putInt("version_code", versionCode);
        }

        resumeTime = nowMs;
        editor.putLong("last_resume_time", resumeTime);
        // last_pause_time is set to the resume time too. If the process dies without a pause, the
        // next resume therefore measures from this moment.
        editor.putLong("last_pause_time", resumeTime);
        editor.commit();
        sessionSender.onSessionResume(nowMs);
    }

    private void handlePause(Context context, long nowMs) {
        // The flush is scheduled before the state checks, and a resume within pauseDelayMs removes
        // it again.
        timerHandler.postDelayed(timerCallback, pauseDelayMs);

        String className = context.getClass().getName();
        SharedPreferences pref = PrefsHelper.getPrefs(context);
        if (pref == null) {
            throw new RuntimeException("pref == null in " + className + " at " + nowMs);
        }

        if (resumeTime == 0) {
            throw new StateException("onResume not called before onPause in " + className + " at " + nowMs);
        }

        SharedPreferences.Editor editor = pref.edit();
        // Clearing resumeTime lets the next onResume pass its balance check.
        resumeTime = 0;
        editor.putLong("last_resume_time", resumeTime);
        editor.putLong("last_pause_time", nowMs);
        editor.commit();

        // Removing the entry keeps the map to currently resumed activities. Duration runs from
        // this class's last resume.
        Long startTime = activityStartTimes.remove(className);
        if (startTime == null) {
            Logger.error(tag, "activity start time not set in " + className);
        } else {
            long duration = nowMs - startTime;
            Logger.debug(tag, "onPause for " + className + ", duration:" + duration/1000);
            if (recordActivities) {
                ActivityInfo info = new ActivityInfo(className, duration);
                String activities = pref.getString("session_activities", "");
                if (!TextUtils.isEmpty(activities)) {
                    // Entries are comma-separated so handleResume can wrap them in brackets and
                    // parse them.
                    activities += ',';
                }
                activities += JsonUtil.toJson(info);
                editor.remove("session_activities");
                editor.putString("session_activities", activities);
                editor.commit();
            }
        }
    }

    /**
     * Swaps out the list and deletes its stored copy so each time is sent only once. send runs
     * even when nothing was queued.
     */
    private void flushActiveTimes(Context context, final long nowMs) {
        List<Long> oldActiveTimes = null;
        synchronized(activeTimes) {
            if (activeTimes.size() > 0) {
                oldActiveTimes = activeTimes;
                activeTimes = new ArrayList<>();
                PrefsHelper.remove(context, "active_time");
            }
        }

        if (oldActiveTimes != null) {
            ActiveTimes info = new ActiveTimes();
            info.active = oldActiveTimes;
            eventSender.add(new Envelope(9, nowMs, appVersion, info));
        }

        eventSender.send();
    }

    private Handler timerHandler = null;
    /**
     * Flushes the current hour's counts and sends everything queued on eventSender.
     */
    private Ticker.TickListener timerCallback = new Ticker.TickListener() {
        @Override
        public void onTick() {
            long tickTime = System.currentTimeMillis();
            flushEventCounts(tickTime);
            eventSender.send();
        }
    };

    /**
     * Sends the log line as a pluslog custom event. The tag parameter shadows the class's tag
     * field.
     */
    public void log(Context context, final int level, final String tag, final String msg, final long nowMs) {
        Map<String, String> attribs = new HashMap<>();
        attribs.put("level", String.valueOf(level));
        attribs.put("tag", tag);
        attribs.put("msg", msg);
        onEventWithAttribs(context, "pluslog", attribs, nowMs);
    }

    public void onResume(Context context, final long nowMs) {
        handleResume(context, nowMs);
    }

    public void onPause(Context context, final long nowMs) {
        handlePause(context, nowMs);
    }

    public void onEvent(Context context, String eventId, final long nowMs) {
        String className = context.getClass().getName();
        Logger.debug(tag, "onEvent with " + eventId + " in " + className + ". at: " + nowMs / 1000 + "s");
        // Closes the current hourly window first, so this event counts toward the new one.
        if (nowMs >= eventCountsEnd) {
            flushEventCounts(nowMs);
        }

        synchronized (this) {
            Integer eventCount = eventCounts.get(eventId);
            if (eventCount == null) {
                eventCount = 1;
            } else {
                eventCount = eventCount + 1;
            }

            eventCounts.put(eventId, eventCount);
        }
    }

    /**
     * Queued and sent immediately, unlike onEvent, which only counts.
     */
    public void onEventWithAttribs(Context context, String eventId, Map<String, String> attribs, final long nowMs) {
        String className = context.getClass().getName();
        Logger.debug(tag, "onEvent with " + eventId + " in " + className + ". at: " + nowMs / 1000 + "s");
        CustomEvent customEvent = new CustomEvent();
        customEvent.id = eventId;
        customEvent.attribs = attribs;
        eventSender.add(new Envelope(10, nowMs, appVersion, customEvent));
        eventSender.send();
    }

    public void onActive(Context context, final long nowMs) {
        String className = context.getClass().getName();
        Logger.debug(tag, "onActive in " + className + ". at: " + nowMs / 1000 + "s");
        loadActiveState(context);
        // Records a time when a new hour starts or the clock went backwards. Example: with the
        // last ping at 10:20 and the window ending at 11:00, a ping at 10:45 is skipped, while one
        // at 11:05 is recorded and moves the end to 12:00.
        if (nowMs >= activeWindowEnd || nowMs < lastActiveTime) {
            activeWindowEnd = nextHour(nowMs);
            activeTimes.add(nowMs);
            PrefsHelper.putString(context, "active_time", JsonUtil.toJson(activeTimes));
        }

        lastActiveTime = nowMs;
        PrefsHelper.putLong(context, "last_active_time", lastActiveTime);
        flushActiveTimes(context, nowMs);
    }
}
