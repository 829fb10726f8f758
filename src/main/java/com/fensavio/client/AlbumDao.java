/*
 * Holds one album's fields and turns its stored JSON song entries into SongDao objects on demand.
 * A static map, shared by every instance and keyed by album id, holds each album's raw song array.
 * getSongList reads its album's array once, converts each entry with getSongDao, attaches an image
 * path to each song, and caches the result in songList until initSongList discards it. The map
 * must be created by putJSONArraySongList or setJSONArraySongListMap before getSongList or
 * getJSONArraySongList reads it.
 */
package com.fensavio.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.fensavio.main.GenreEnum;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDao implements Serializable {

    private static final long serialVersionUID = -3587496250219562954L;
    private int uid;
    private int aid;
    private String albumName;
    private String albumImagePath;
    private int songCount;
    private int ordering;
    private List<SongDao> songList;
    /**
     * True once getSongList has built the list and assigned image paths; initSongList resets it so
     * the next rebuild assigns paths again.
     */
    private boolean isAlreadyDownloadSongListImgs = false;
    /**
     * Raw JSON song arrays per album id, shared by all instances; being static, it is left out
     * when an album is serialized by Java or Gson.
     */
    private static Map<Integer, JSONArray> ALBUMS_SONGLIST_MAP;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public int getOrdering() {
        return ordering;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    /**
     * Once songList is loaded, its size wins over the stored songCount, so counts set through
     * setSongCount only show while the list is unloaded.
     */
    public int getSongCount() {
        if (songList != null) {
            return songList.size();
        } else {
            return songCount;
        }
    }

    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }

    /**
     * Converts one stored entry through Gson, then fixes what the plain mapping does not:
     * regdateValue is stored in seconds and becomes milliseconds, a negative alternativeNumber
     * becomes 0, and keySignature and instrumentList are read by hand. A missing keySignature or
     * instrumentList only prints a stack trace, and the rest of the song is still returned.
     */
    public SongDao getSongDao(JSONObject songDaoJSONObject) {
        // String -> JSONOject
        JsonParser parser = new JsonParser();
        JsonElement tempElement = parser.parse(songDaoJSONObject.toString());
        // JSONOject -> SongDao
        Gson gson = new Gson();
        SongDao songDao = gson.fromJson(tempElement, SongDao.class);
        // 초 단위의 regdateValue를 mil초 단위로 바꿈
        songDao.setRegdateValue(songDao.getRegdateValue() * 1000L);

        songDao.setAlternativeNumber(songDao.getAlternativeNumber() < 0 ? 0 : songDao.getAlternativeNumber());
        try {
            songDao.setKeySignature(songDaoJSONObject.getInt("keySignature"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray instrumentListJSONArray;
        try {
            instrumentListJSONArray = songDaoJSONObject.getJSONArray("instrumentList");
            if (instrumentListJSONArray.length() > 0) {
                // Keyed by instrumentNumber, so two entries with the same number leave only the
                // later one; an empty instrumentList leaves the track map as Gson produced it.
                Map<Integer, TrackInfo> trackMap = new HashMap<>();
                for (int i = 0; i < instrumentListJSONArray.length(); i++) {
                    JSONObject instJsonObject = instrumentListJSONArray.getJSONObject(i);
                    int instrumentOrder = instJsonObject.getInt("instrumentNumber");
                    int selectedInstNumber = instJsonObject.getInt("instRefIndex");
                    int soloStatus = instJsonObject.getInt("soloStatus");
                    int volume = instJsonObject.getInt("volume");

                    TrackInfo trackInfo = new TrackInfo();
                    trackInfo.setInstrumentOrder(instrumentOrder);
                    trackInfo.setSelectedInstNumber(selectedInstNumber);
                    trackInfo.setSoloStatus(soloStatus);
                    trackInfo.setVolume(volume);
                    trackMap.put(instrumentOrder, trackInfo);
                }

                // Genre codes 8 and above also pass this map through the Utils helper before it is
                // attached to the song.
                if (songDao.getGenreCode() >= 8) {
                    Utils.setTrackInfoForNotExistingDefaultInstNum(GenreEnum.getGenreAt(songDao.getGenreCode()), trackMap);
                }

                songDao.setTrackInfoMap(trackMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return songDao;
    }

    /**
     * Builds the list only while songList is null; later calls return the cached list and ignore
     * the path. With no JSON array for this album, the list stays null and null is returned.
     */
    public List<SongDao> getSongList(String imgResourseBasePath) {
        if (songList == null) {
            List<SongDao> newSongList = new ArrayList<>();
            JSONArray songListJSONArray = ALBUMS_SONGLIST_MAP.get(aid);
            if (songListJSONArray != null) {
                String songImgPath;
                for (int j = 0; j < songListJSONArray.length(); j++) {
                    try {
                        SongDao songDao = getSongDao(songListJSONArray.getJSONObject(j));
                        newSongList.add(songDao);

                        if (songDao != null && !isAlreadyDownloadSongListImgs) {
                            // Example: uid 12345, aid 7 and sid 99 give base +
                            // 000012/12345/12345_7_99.jpg, since uid / 1000 is 12, padded to six
                            // digits.
                            songImgPath = imgResourseBasePath + String.format("%06d/%d/%d_%d_%d", uid / 1000, uid, uid, aid, songDao.getSid());
                            songImgPath += ".jpg";
                            if (!new File(songImgPath).exists()) {
                                // When that file is absent, one of default_album_img_1.png to
                                // default_album_img_4.png is picked at random.
                                songImgPath = imgResourseBasePath + "default_album_img_" + (new Random().nextInt(4) + 1) + ".png";
                            }
                            songDao.setSongImagePath(songImgPath);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed entry ends the loop; the songs converted before it are still
                        // kept as the list.
                        break;
                    }
                }

                songList = newSongList;
                isAlreadyDownloadSongListImgs = true;
            } else {
                return songList;
            }
        }

        return songList;
    }

    /**
     * Clears the list object itself, so any caller holding that reference sees it empty, then
     * nulls it so getSongList rebuilds from JSON. Returns true only if a list was loaded.
     */
    public boolean initSongList() {
        if (songList != null) {
            songList.clear();
            songList = null;
            isAlreadyDownloadSongListImgs = false;
            return true;
        } else {
            return false;
        }
    }

    public List<SongDao> getSongList() {
        return songList;
    }

    public void setSongList(List<SongDao> songList) {
        this.songList = songList;
    }

    public String getAlbumImagePath() {
        return albumImagePath;
    }

    public void setAlbumImagePath(String albumImagePath) {
        this.albumImagePath = albumImagePath;
    }

    public static JSONArray getJSONArraySongList(int aid) {
        return ALBUMS_SONGLIST_MAP.get(aid);
    }

    /**
     * Empties the shared map but keeps the map object, unlike setJSONArraySongListMap, which
     * installs a new one.
     */
    public static void deleteJSONArraySongList() {
        if (ALBUMS_SONGLIST_MAP != null) {
            ALBUMS_SONGLIST_MAP.clear();
        }
    }

    /**
     * Creates the map on first use; a second put for the same aid replaces the earlier array.
     */
    public static void putJSONArraySongList(int aid, JSONArray songListJSONArray) {
        if (ALBUMS_SONGLIST_MAP == null) {
            ALBUMS_SONGLIST_MAP = new HashMap<>();
        }
        ALBUMS_SONGLIST_MAP.put(aid, songListJSONArray);
    }

    public static void setJSONArraySongListMap() {
        if (ALBUMS_SONGLIST_MAP != null) {
            ALBUMS_SONGLIST_MAP.clear();
        }
        ALBUMS_SONGLIST_MAP = new HashMap<>();
    }

}
