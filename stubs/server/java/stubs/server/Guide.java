// Stand-in for the app's backend TV guide (markets, lineups, stations, programs and the airings
// computed from them), for tests and the start command; not the real service.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.StandInServer.GSON;
import static stubs.server.StandInServer.obj;

/**
 * Guide data from the seed. Each station repeats its rotation of (program, minutes) slots from
 * midnight UTC; the rotation length divides a day, so every day has the same grid. Series programs
 * with episodes advance one episode per rotation cycle.
 */
final class Guide {
    static final class Market {
        int id, lineupId, lineupVersion, defaultChannelId;
        String name, location, productName, faqUrl, websiteUrl, desktopUrl, lineupName, color;
        List<String> zips;
        List<Integer> stations;
    }

    static final class Station {
        int id;
        String callsign, channel, name, logo, color;
        boolean national, community;
        List<int[]> rotation;
    }

    static final class Program {
        int id, releaseYear;
        String title, seriesId, season, category, subcategory, tvRating, movieRating, description;
        boolean dvrDisabled, trickplayDisabled;
        List<Episode> episodes;
    }

    static final class Episode {
        String title, description;
    }

    static final class BlackoutRule {
        int stationId, programId;
        String message;
    }

    /** An airing; its id encodes the station and the start (station * 10^7 + start / 1800). */
    record Airing(int id, Station station, long start, long end, Program program, int episode) {
        int programId() {
            return episode < 0 ? program.id : program.id * 100 + episode + 1;
        }
    }

    final List<Market> markets;
    final Map<Integer, Station> stations = new LinkedHashMap<>();
    final Map<Integer, Program> programs = new HashMap<>();
    private final List<BlackoutRule> blackoutRules;
    /** Airing id to blackout message ("" lifts the seed's rule), set by tests. */
    final Map<Integer, String> blackedOut = new HashMap<>();
    /** Airing id to promotional link id, set by tests. */
    final Map<Integer, Integer> promoted = new HashMap<>();
    private final String base;

    Guide(JsonObject seed, String base) {
        this.base = base;
        markets = GSON.fromJson(seed.get("markets"), new TypeToken<List<Market>>() {}.getType());
        List<Program> programList = GSON.fromJson(seed.get("programs"), new TypeToken<List<Program>>() {}.getType());
        for (Program p : programList) programs.put(p.id, p);
        List<Station> stationList = GSON.fromJson(seed.get("stations"), new TypeToken<List<Station>>() {}.getType());
        for (Station s : stationList) {
            int minutes = 0;
            for (int[] slot : s.rotation) {
                if (!programs.containsKey(slot[0]) || slot[1] <= 0 || slot[1] % 30 != 0) throw new IllegalArgumentException("seed: bad slot on station " + s.id);
                minutes += slot[1];
            }
            if (s.id < 1 || s.id > 214 || 1440 % minutes != 0) throw new IllegalArgumentException("seed: bad station " + s.id);
            stations.put(s.id, s);
        }
        blackoutRules = seed.has("blackouts") ? GSON.fromJson(seed.get("blackouts"), new TypeToken<List<BlackoutRule>>() {}.getType()) : List.of();
    }

    Market marketForZip(String zip) {
        for (Market m : markets) if (m.zips.contains(zip)) return m;
        return null;
    }

    Market market(int id) {
        for (Market m : markets) if (m.id == id) return m;
        throw new IllegalStateException("no market " + id);
    }

    List<Station> stationsOf(Market m) {
        return m.stations.stream().map(stations::get).toList();
    }

    static boolean isLocal(Station s) {
        return !s.national && !s.community;
    }

    /** Airings of a station overlapping [from, to), in time order. */
    List<Airing> airings(Station s, long from, long to) {
        List<Airing> out = new ArrayList<>();
        long cycle = 0;
        for (int[] slot : s.rotation) cycle += slot[1] * 60L;
        for (long c = Math.floorDiv(from, cycle) * cycle; c < to; c += cycle) {
            long t = c;
            for (int[] slot : s.rotation) {
                long end = t + slot[1] * 60L;
                Program p = programs.get(slot[0]);
                if (end > from && t < to) {
                    int episode = p.episodes == null || p.episodes.isEmpty() ? -1 : (int) Math.floorMod(c / cycle, (long) p.episodes.size());
                    out.add(new Airing(s.id * 10_000_000 + (int) (t / 1800 % 10_000_000), s, t, end, p, episode));
                }
                t = end;
            }
        }
        return out;
    }

    /** The airing on air at time t. */
    Airing airingAt(Station s, long t) {
        return airings(s, t, t + 1).get(0);
    }

    Airing airing(int id) {
        Station s = stations.get(id / 10_000_000);
        long start = (long) (id % 10_000_000) * 1800;
        if (s == null || id < 0) return null;
        Airing a = airingAt(s, start);
        return a.start() == start ? a : null;
    }

    /** A program of the given series in the station's rotation. */
    Program seriesOn(Station s, String seriesId) {
        for (int[] slot : s.rotation) {
            Program p = programs.get(slot[0]);
            if (seriesId != null && seriesId.equals(p.seriesId)) return p;
        }
        return null;
    }

    Map<String, Object> blackout(Airing a) {
        String message = blackedOut.get(a.id());
        if (message != null) return message.isEmpty() ? null : obj("id", a.id(), "message", message);
        for (int i = 0; i < blackoutRules.size(); i++) {
            BlackoutRule r = blackoutRules.get(i);
            if (r.stationId == a.station().id && r.programId == a.program().id) return obj("id", i + 1, "message", r.message);
        }
        return null;
    }

    Map<String, Object> station(Station s) {
        String logo = base + s.logo;
        return obj("id", s.id, "callsign", s.callsign, "channel", s.channel, "name", s.name, "logo", logo, "logo_url", logo);
    }

    private String image(Market m, String kind) {
        return base + "/images/markets/" + m.id + "/" + kind + ".png";
    }

    /** The Market model carried by a lineup. */
    Map<String, Object> market(Market m) {
        return obj("id", m.id, "name", m.name, "location", m.location, "faq_url", m.faqUrl, "website_url", m.websiteUrl,
                "logo_image", image(m, "logo"), "background_image", image(m, "background"),
                "splash_landscape_image", image(m, "splash_landscape"), "splash_portrait_image", image(m, "splash"));
    }

    /** The MarketOld model answered for a zip code. */
    Map<String, Object> marketOld(Market m) {
        return obj("desktop_url", m.desktopUrl, "faq_url", m.faqUrl, "location", m.location, "product_name", m.productName,
                "website_url", m.websiteUrl, "display_images", List.of(
                        obj("device", "all", "purpose", "logo", "url", image(m, "logo")),
                        obj("device", "all", "purpose", "header", "url", image(m, "header")),
                        obj("device", "mobile", "purpose", "splash", "url", image(m, "splash")),
                        obj("device", "tv", "purpose", "splash", "url", image(m, "splash_landscape"))));
    }

    Map<String, Object> lineup(Market m) {
        List<Station> all = stationsOf(m);
        return obj("id", m.lineupId, "version", m.lineupVersion, "default_channel_id", m.defaultChannelId, "name", m.lineupName,
                "market", market(m),
                "local", all.stream().filter(Guide::isLocal).map(this::station).toList(),
                "national", all.stream().filter(s -> s.national).map(this::station).toList(),
                "community", all.stream().filter(s -> s.community && !s.national).map(this::station).toList());
    }

    /** The Program model; the description only with details. */
    Map<String, Object> program(Airing a, boolean details) {
        Program p = a.program();
        Episode e = a.episode() < 0 ? null : p.episodes.get(a.episode());
        String description = e != null && e.description != null ? e.description : p.description;
        return obj("id", a.programId(), "release_year", p.releaseYear, "title", p.title,
                "episode_title", e == null ? null : e.title, "description", details ? description : null,
                "season", e == null ? null : p.season, "episode", e == null ? null : String.valueOf(a.episode() + 1),
                "movie_rating", p.movieRating, "tv_rating", p.tvRating, "series_id", p.seriesId,
                "category", p.category, "subcategory", p.subcategory);
    }

    /** The ProgramOptions model (blackout, promotional link, dvr, trickplay), given with airing details. */
    Map<String, Object> options(Airing a) {
        Program p = a.program();
        Integer promo = promoted.get(a.id());
        return obj("blackout", blackout(a), "promotional_link", promo == null ? null
                        : obj("id", promo, "mobile_image_url", base + a.station().logo, "mobile_link_url", "https://promo.example/" + promo),
                "dvr", p.dvrDisabled ? obj("disabled", true, "message", "Recording is not available for this program.") : null,
                "trickplay", p.trickplayDisabled ? obj("disabled", true, "message", "Pause and rewind are not available for this program.") : null);
    }
}
