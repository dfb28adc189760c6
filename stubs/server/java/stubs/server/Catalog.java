// Stand-in for the service's API server: the data set it answers from (stubs/server/data/*.tsv).
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Genres, titles, episodes and people, read once from the tab-separated files of the data set. */
final class Catalog {
    static final class Genre {
        String id, parentId, name;
        final List<Genre> children = new ArrayList<>();
    }

    static final class Title {
        String id, name, kana, payment, detail;
        List<String> genreIds;
        int animeSong, ageLimitType, deliverType, runningTime;
        final List<Episode> episodes = new ArrayList<>();
    }

    static final class Episode {
        String id, text, name;
        Title title;
        int durationSec;
    }

    static final class Person {
        String role, name, kana;
        List<String> titleIds;
    }

    final Map<String, Genre> genres = new LinkedHashMap<>();
    final Map<String, Title> titles = new LinkedHashMap<>();
    final Map<String, Episode> episodes = new LinkedHashMap<>();
    final List<Person> people = new ArrayList<>();

    Catalog(Path dir) throws IOException {
        for (String[] r : rows(dir.resolve("genres.tsv"))) {
            Genre g = new Genre();
            g.id = r[0];
            g.parentId = r[1];
            g.name = r[2];
            genres.put(g.id, g);
            if (genres.containsKey(g.parentId)) genres.get(g.parentId).children.add(g);
        }
        for (String[] r : rows(dir.resolve("titles.tsv"))) {
            Title t = new Title();
            t.id = r[0];
            t.name = r[1];
            t.kana = r[2];
            t.genreIds = Arrays.asList(r[3].split(","));
            t.animeSong = Integer.parseInt(r[4]);
            t.ageLimitType = Integer.parseInt(r[5]);
            t.deliverType = Integer.parseInt(r[6]);
            t.payment = r[7];
            t.runningTime = Integer.parseInt(r[8]);
            t.detail = r[9];
            titles.put(t.id, t);
        }
        for (String[] r : rows(dir.resolve("episodes.tsv"))) {
            Episode e = new Episode();
            e.id = r[0];
            e.title = titles.get(r[1]);
            e.text = r[2];
            e.name = r[3];
            e.durationSec = Integer.parseInt(r[4]);
            e.title.episodes.add(e);
            episodes.put(e.id, e);
        }
        for (String[] r : rows(dir.resolve("people.tsv"))) {
            Person p = new Person();
            p.role = r[0];
            p.name = r[1];
            p.kana = r[2];
            p.titleIds = Arrays.asList(r[3].split(","));
            people.add(p);
        }
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) out.add(line.split("\t", -1));
        }
        return out;
    }

    /** Titles of a genre and of the genres below it, in data-set order. */
    List<Title> titlesOf(Genre g) {
        List<Title> out = new ArrayList<>();
        for (Title t : titles.values()) {
            if (inGenre(t, g)) out.add(t);
        }
        return out;
    }

    private boolean inGenre(Title t, Genre g) {
        if (t.genreIds.contains(g.id)) return true;
        for (Genre c : g.children) {
            if (inGenre(t, c)) return true;
        }
        return false;
    }

    int level(Genre g) {
        return genres.containsKey(g.parentId) ? level(genres.get(g.parentId)) + 1 : 1;
    }

    private static final String KANA = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもや・ゆ・よらりるれろわ・・・をん";

    /** Index column and row (1-based) of the kana that a reading starts with; 0, 0 for any other letter. */
    static int[] indexOf(String kana) {
        String first = Normalizer.normalize(kana.substring(0, 1), Normalizer.Form.NFD).substring(0, 1);
        char c = first.charAt(0);
        if (c >= 'ァ' && c <= 'ヶ') c -= 0x60;
        int i = KANA.indexOf(c);
        return i < 0 ? new int[]{0, 0} : new int[]{i / 5 + 1, i % 5 + 1};
    }
}
