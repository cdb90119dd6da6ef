// Stand-in for the app's backend recordings (scheduled recordings and recorded programs), for tests
// and the start command; not the real service.
package stubs.server;

import com.google.gson.JsonObject;
import stubs.server.StandInServer.Recording;
import stubs.server.StandInServer.Schedule;
import stubs.server.StandInServer.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static stubs.server.StandInServer.fail;
import static stubs.server.StandInServer.invalid;
import static stubs.server.StandInServer.iso;
import static stubs.server.StandInServer.obj;
import static stubs.server.StandInServer.str;

/**
 * A schedule (one episode, or a series on one station) covers airings. Covered airings that have
 * started since the schedule was made become the user's recorded programs, keyed by airing id;
 * they stay after the schedule is deleted, until the recording itself is deleted.
 */
final class Recordings {
    private static final long HORIZON = 7 * 86400, KEEP = 30 * 86400;
    private final Guide guide;
    private int nextId = 501;

    Recordings(Guide guide) {
        this.guide = guide;
    }

    static boolean covers(Schedule s, Guide.Airing a) {
        if (s.stationId != a.station().id) return false;
        return s.type == 1 ? s.seriesId.equals(a.program().seriesId)
                : s.start == a.start() && s.end == a.end() && s.programId == a.programId();
    }

    Schedule covering(User u, Guide.Airing a) {
        for (Schedule s : u.schedules) if (covers(s, a)) return s;
        return null;
    }

    /** Covered airings not yet over (the one on air included), up to a week ahead. */
    List<Guide.Airing> upcoming(Schedule s, long now) {
        Guide.Station st = guide.stations.get(s.stationId);
        long from = s.type == 0 ? s.start : now, to = s.type == 0 ? s.start + 1 : now + HORIZON;
        return guide.airings(st, from, to).stream().filter(a -> a.end() > now && covers(s, a)).toList();
    }

    /** Turns covered airings that have started into recorded programs. */
    void materialize(User u, long now) {
        for (Schedule s : u.schedules) {
            for (Guide.Airing a : guide.airings(guide.stations.get(s.stationId), Math.max(s.doneUntil, now - KEEP), now + 1)) {
                if (a.start() <= now && a.end() > s.created && covers(s, a) && !u.recordings.containsKey(a.id())) {
                    u.recordings.put(a.id(), new Recording(a.id(), s.id, s.type, a.station().id, a.start(), a.end(), s.library));
                }
            }
            s.doneUntil = now;
        }
    }

    /** Checks a ScheduledRecordingRequestBody and returns the schedule it describes (no id yet). */
    private Schedule parse(User u, JsonObject b, Schedule self, long now) {
        Schedule s = new Schedule();
        s.type = num(b, "recording_type", -1);
        s.stationId = num(b, "station_id", 0);
        s.library = b.has("library") && b.get("library").getAsBoolean();
        Guide.Station st = guide.stations.get(s.stationId);
        if (st == null || !guide.market(u.marketId).stations.contains(s.stationId)) throw invalid("station_id", "is not in your lineup");
        Guide.Program p;
        if (s.type == 0) {
            s.programId = num(b, "program_id", 0);
            s.start = num(b, "start_time", 0);
            s.end = num(b, "end_time", 0);
            Guide.Airing a = guide.airingAt(st, s.start);
            if (a.start() != s.start || a.end() != s.end || a.programId() != s.programId) throw invalid("program_id", "does not air on this station at that time");
            if (a.end() <= now) throw invalid("end_time", "has already passed");
            p = a.program();
            s.seriesId = p.seriesId;
        } else if (s.type == 1) {
            s.seriesId = str(b, "series_id");
            p = guide.seriesOn(st, s.seriesId);
            if (p == null) throw invalid("series_id", "does not air on this station");
        } else {
            throw invalid("recording_type", "is not included in the list");
        }
        if (p.dvrDisabled) throw invalid("recording_type", "recording is not available for this program");
        for (Schedule o : u.schedules) {
            if (o != self && o.type == s.type && o.stationId == s.stationId && (s.type == 1 ? o.seriesId.equals(s.seriesId) : o.start == s.start)) {
                throw invalid("recording_type", "has already been scheduled");
            }
        }
        return s;
    }

    private static int num(JsonObject b, String key, int otherwise) {
        return b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsInt() : otherwise;
    }

    Schedule create(User u, JsonObject b, long now) {
        Schedule s = parse(u, b, null, now);
        s.id = nextId++;
        s.created = s.doneUntil = now;
        u.schedules.add(s);
        return s;
    }

    Schedule find(User u, int id) {
        for (Schedule s : u.schedules) if (s.id == id) return s;
        throw fail(404, "NotFound", "No scheduled recording " + id);
    }

    /** Changes a schedule; the answer's updated airings are those covered before or after. */
    Map<String, Object> update(User u, int id, JsonObject b, long now) {
        Schedule s = find(u, id);
        materialize(u, now);
        List<Guide.Airing> before = upcoming(s, now);
        Schedule n = parse(u, b, s, now);
        s.type = n.type;
        s.programId = n.programId;
        s.start = n.start;
        s.end = n.end;
        s.seriesId = n.seriesId;
        s.library = n.library;
        Map<Integer, Guide.Airing> changed = new LinkedHashMap<>();
        Stream.concat(before.stream(), upcoming(s, now).stream()).sorted(Comparator.comparingLong(Guide.Airing::start))
                .forEach(a -> changed.put(a.id(), a));
        return json(s, now, new ArrayList<>(changed.values()));
    }

    /** Deletes a schedule; the answer lists the airings it no longer covers. */
    Map<String, Object> delete(User u, int id, long now) {
        Schedule s = find(u, id);
        materialize(u, now);
        List<Guide.Airing> before = upcoming(s, now);
        u.schedules.remove(s);
        return obj("updated_solrarel", brief(before));
    }

    /** The ScheduledRecording model. */
    Map<String, Object> json(Schedule s, long now, List<Guide.Airing> updated) {
        Guide.Station st = guide.stations.get(s.stationId);
        Guide.Airing episode = s.type == 0 ? guide.airingAt(st, s.start) : null;
        Guide.Program p = episode != null ? episode.program() : guide.seriesOn(st, s.seriesId);
        List<Guide.Airing> up = upcoming(s, now);
        return obj("id", s.id, "recording_type", s.type, "start_time", episode == null ? null : s.start,
                "end_time", episode == null ? null : s.end, "airing_count", up.size(), "library", s.library,
                "title", p.title, "series_id", p.seriesId, "station", guide.station(st),
                "program", episode == null ? null : guide.program(episode, true),
                "solrarel", brief(up), "updated_solrarel", updated == null ? null : brief(updated));
    }

    private List<Object> brief(List<Guide.Airing> airings) {
        return airings.stream().map(a -> (Object) obj("start_time", a.start(), "end_time", a.end(), "program", guide.program(a, false))).toList();
    }

    Map<String, Object> scheduledList(User u, int start, int count, long now) {
        if (start < 0 || count < 1) throw invalid(start < 0 ? "start_index" : "count", "is out of range");
        List<Object> items = u.schedules.stream().skip(start).limit(count).map(s -> (Object) json(s, now, null)).toList();
        return obj("total_items", u.schedules.size(), "items", items);
    }

    /**
     * Recorded programs. sortby: "title", anything with "asc"/"oldest" (oldest first), else newest
     * first; filter "library" keeps library items; recording=1 only in-progress, 0 only finished;
     * before/after bound the start time (epoch seconds).
     */
    Map<String, Object> list(User u, Map<String, String> q, long now) {
        materialize(u, now);
        String sort = q.getOrDefault("sortby", "date"), filter = q.getOrDefault("filter", "all");
        int start = Integer.parseInt(q.getOrDefault("start_index", "0")), count = Integer.parseInt(q.getOrDefault("count", "20"));
        if (start < 0 || count < 1) throw invalid(start < 0 ? "start_index" : "count", "is out of range");
        Stream<Recording> items = u.recordings.values().stream().filter(r -> !r.deleted && (!filter.equals("library") || r.library));
        if (q.containsKey("recording")) items = items.filter(r -> (r.end > now) == q.get("recording").equals("1"));
        if (q.containsKey("before")) items = items.filter(r -> r.start < Long.parseLong(q.get("before")));
        if (q.containsKey("after")) items = items.filter(r -> r.start >= Long.parseLong(q.get("after")));
        Comparator<Recording> byDate = Comparator.comparingLong(r -> r.start);
        Comparator<Recording> order = sort.contains("title") ? Comparator.comparing((Recording r) -> guide.airing(r.id).program().title).thenComparing(byDate.reversed())
                : sort.contains("asc") || sort.contains("oldest") ? byDate : byDate.reversed();
        List<Recording> all = items.sorted(order).toList();
        List<Object> page = all.stream().skip(start).limit(count).map(r -> (Object) recorded(r)).toList();
        return obj("total_items", all.size(), "items", page, "page", start / count + 1, "filter", filter);
    }

    /** The RecordedSchedule model. */
    private Map<String, Object> recorded(Recording r) {
        Guide.Airing a = guide.airing(r.id);
        return obj("station_id", r.stationId, "start_time", r.start, "end_time", r.end, "program", guide.program(a, true),
                "recording", recordingJson(r), "station", guide.station(a.station()));
    }

    /** The Recording model; non-library recordings expire 30 days after they end. */
    static Map<String, Object> recordingJson(Recording r) {
        return obj("id", r.id, "recording_type", r.recordingType, "playback_progress", r.playbackProgress, "library", r.library,
                "is_canceled", false, "expires", r.library ? null : iso(r.end + KEEP));
    }

    Recording recording(User u, int id, long now) {
        materialize(u, now);
        Recording r = u.recordings.get(id);
        if (r == null || r.deleted) throw fail(404, "NotFound", "No recording " + id);
        return r;
    }

    Map<String, Object> patch(User u, int id, JsonObject b, long now) {
        Recording r = recording(u, id, now);
        if (b.has("playback_progress")) {
            int position = b.get("playback_progress").getAsInt();
            if (position < 0 || position > r.end - r.start) throw invalid("playback_progress", "is outside the recording");
            r.playbackProgress = position;
        }
        if (b.has("library")) r.library = b.get("library").getAsBoolean();
        return recordingJson(r);
    }
}
