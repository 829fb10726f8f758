/*
 * Keeps the app's album list in a static field and applies song and album edits to two views of
 * the same data: the raw JSON song arrays in AlbumDao's shared map, and each album's loaded
 * SongDao list or, when none is loaded, its stored song count. A song edit builds or changes a
 * JSON array, mirrors the change in memory, stores the array back with putJSONArraySongList, and
 * ends in saveAlbums. saveAlbums writes every album with its JSON songs to files/as/asdata.json.
 * The album list may hold null entries, including a trailing null that reorderingAlbum adds and
 * insertNewAlbum relies on.
 */
package com.fensavio.client;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.fensavio.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumManager {

    /**
     * Read by every static method here; setAlbumdaoList or reorderingAlbum must set it before the
     * others run.
     */
    private static ArrayList<AlbumDao> ALBUMDAO_LIST;

    public static void setAlbumdaoList(ArrayList<AlbumDao> albumdaoList) {
        AlbumManager.ALBUMDAO_LIST = albumdaoList;
    }

    public static ArrayList<AlbumDao> getAlbumdaoList() {
        return AlbumManager.ALBUMDAO_LIST;
    }

    /**
     * Linear search that skips null entries; returns the first album with this aid, or null.
     */
    private static AlbumDao getAlbumDao(int aid) {
        for (int i = 0; i < ALBUMDAO_LIST.size(); i++) {
            if (ALBUMDAO_LIST.get(i) != null && ALBUMDAO_LIST.get(i).getAid() == aid) {
                return ALBUMDAO_LIST.get(i);
            }
        }
        return null;
    }

    /**
     * Resets every loaded song list and returns true if at least one album had a list to drop.
     * initSongList runs for each album before the flag is combined, so an earlier true never skips
     * a later album.
     */
    public static boolean initAlbumDaoSongList() {
        boolean retVal = false;
        for (int i = 0; i < ALBUMDAO_LIST.size(); i++) {
            if (ALBUMDAO_LIST.get(i) != null) {
                boolean tempRet = ALBUMDAO_LIST.get(i).initSongList();
                retVal = !retVal ? tempRet : retVal;
            }
        }

        return retVal;
    }

    /**
     * Saves first, then appends a null placeholder to the caller's list. saveAlbums skips nulls,
     * so the file holds only real albums, and insertNewAlbum later removes this trailing entry.
     */
    public static void reorderingAlbum(ArrayList<AlbumDao> albumDaoList, Context mContext) {
        AlbumManager.ALBUMDAO_LIST = albumDaoList;
        saveAlbums(mContext);
        AlbumManager.ALBUMDAO_LIST.add(null);
    }

    /**
     * Removes only the first album with this aid, and writes the file only when one was found; its
     * JSON songs stay in AlbumDao's map.
     */
    public static void deleteAlbum(int deleteAid, Context mContext) {
        for (int i = 0; i < ALBUMDAO_LIST.size(); i++) {
            if (ALBUMDAO_LIST.get(i).getAid() == deleteAid) {
                ALBUMDAO_LIST.remove(i);
                saveAlbums(mContext);
                break;
            }
        }
    }

    public static void copySong(int aid, SongDao songDao, Context mContext) {
        AlbumDao albumDao = getAlbumDao(aid);
        if (albumDao != null) {
            JSONArray reqServerJSONArray;

            try {
                // The stored array is only read here. A new array with the copy first is built and
                // stored, so an exception before putJSONArraySongList leaves the album unchanged.
                JSONArray sourceSongListJSONArray = AlbumDao.getJSONArraySongList(aid);
                sourceSongListJSONArray = sourceSongListJSONArray != null ? sourceSongListJSONArray : new JSONArray();
                String jsonString = new Gson().toJson(songDao);
                JSONObject songListDaoJSONObject = new JSONObject(jsonString);
                // The copy gets ordering 0, a fresh sid from Utils.getSid, the current time in
                // seconds and the target album's id.
                songListDaoJSONObject.put("ordering", 0);
                songListDaoJSONObject.put("sid", Utils.getSid(mContext));
                songListDaoJSONObject.put("regdateValue", System.currentTimeMillis() / 1000);
                songListDaoJSONObject.put("aid", aid);
                setTrackInfoRequestParameters(songDao, songListDaoJSONObject);
                // setTrackInfoRequestParameters fills instrument entries from the source song's
                // own sid and aid, so each entry is rewritten here with the copy's new sid and
                // this album's aid.
                JSONArray instrumentJSONArray = songListDaoJSONObject.optJSONArray("instrumentList");
                if (instrumentJSONArray != null) {
                    for (int i = 0; i < instrumentJSONArray.length(); i++) {
                        instrumentJSONArray.getJSONObject(i).put("sid", songListDaoJSONObject.get("sid"));
                        instrumentJSONArray.getJSONObject(i).put("aid", aid);
                    }
                }


                reqServerJSONArray = new JSONArray();
                reqServerJSONArray.put(songListDaoJSONObject);
                // The new song comes first, then the existing entries. An album without a JSON
                // array starts from an empty one.
                for (int i = 0; i < sourceSongListJSONArray.length(); i++) {
                    reqServerJSONArray.put(sourceSongListJSONArray.get(i));
                }

                if (albumDao != null) {
                    if (albumDao.getSongList() != null) {
                        // Parsed back through getSongDao, so the in-memory copy gets regdateValue
                        // in milliseconds again and the same track map rules as loaded songs.
                        albumDao.getSongList().add(0, albumDao.getSongDao(songListDaoJSONObject));
                    } else {
                        // With no loaded list, only the count changes; the next getSongList builds
                        // this song from the JSON.
                        albumDao.setSongCount(albumDao.getSongCount() + 1);
                    }
                }

                AlbumDao.putJSONArraySongList(aid, reqServerJSONArray);

                saveAlbums(mContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepends the given songs, in their list order, to album aid's JSON array and loaded list.
     * Each SongDao passed in is changed in place, getting aid as its album and ordering 0, and the
     * same objects are added to the loaded list.
     */
    public static void moveToAnotherAlbumwSong(int aid, List<SongDao> songDaoList, Context mContext) {
        AlbumDao albumDao = getAlbumDao(aid);
        if (albumDao != null) {
            try {
                JSONArray reqServerJSONArray = new JSONArray();
                SongDao dao;
                String tempJsonString;
                JSONObject tempObj;
                JSONArray sourceSongListJSONArray = AlbumDao.getJSONArraySongList(aid);
                sourceSongListJSONArray = sourceSongListJSONArray != null ? sourceSongListJSONArray : new JSONArray();
                for (int i = 0; i < songDaoList.size(); i++) {
                    dao = songDaoList.get(i);
                    dao.setAid(aid);
                    dao.setOrdering(0);
                    tempJsonString = new Gson().toJson(dao);
                    tempObj = new JSONObject(tempJsonString);
                    setTrackInfoRequestParameters(dao, tempObj);
                    // mil초 단위면 초 단위로 바꾼다.
                    long regdateValue = tempObj.getLong("regdateValue");
                    // Values above 10,000,000,000 are taken as milliseconds, so 1,500,000,000,000
                    // becomes 1,500,000,000, while a value already in seconds is left as it is.
                    if (regdateValue > 10000000000L) {
                        tempObj.put("regdateValue", regdateValue / 1000);
                    }

                    reqServerJSONArray.put(tempObj);
                }

                for (int i = 0; i < sourceSongListJSONArray.length(); i++) {
                    reqServerJSONArray.put(sourceSongListJSONArray.get(i));
                }

                if (albumDao != null) {
                    if (albumDao.getSongList() != null) {
                        albumDao.getSongList().addAll(0, songDaoList);
                    } else {
                        albumDao.setSongCount(albumDao.getSongCount() + songDaoList.size());
                    }
                }

                AlbumDao.putJSONArraySongList(aid, reqServerJSONArray);

                saveAlbums(mContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepends one song like copySong, but keeps the song's own sid and puts the caller's object
     * itself in the loaded list; only the JSON copy gets regdateValue in seconds.
     */
    public static void insertNewSong(int aid, SongDao albumSongDao, Context mContext) {
        AlbumDao albumDao = getAlbumDao(aid);
        if (albumDao != null) {
            try {
                albumSongDao.setAid(aid);
                albumSongDao.setOrdering(0);
                JSONArray sourceSongListJSONArray = AlbumDao.getJSONArraySongList(aid);
                sourceSongListJSONArray = sourceSongListJSONArray != null ? sourceSongListJSONArray : new JSONArray();
                String tempJsonString = new Gson().toJson(albumSongDao);
                JSONObject newSongDaoJsonObj = new JSONObject(tempJsonString);
                setTrackInfoRequestParameters(albumSongDao, newSongDaoJsonObj);
                // regdateValue값이 초단위인지 mil초 단위인지 체크
                long regdateValue = newSongDaoJsonObj.getLong("regdateValue");
                if (regdateValue > 10000000000L) {
                    newSongDaoJsonObj.put("regdateValue", regdateValue / 1000);
                }

                JSONArray reqServerJSONArray = new JSONArray();
                reqServerJSONArray.put(newSongDaoJsonObj);
                for (int i = 0; i < sourceSongListJSONArray.length(); i++) {
                    reqServerJSONArray.put(sourceSongListJSONArray.get(i));
                }

                if (albumDao != null) {
                    if (albumDao.getSongList() != null) {
                        albumDao.getSongList().add(0, albumSongDao);
                    } else {
                        albumDao.setSongCount(albumDao.getSongCount() + 1);
                    }
                }
                AlbumDao.putJSONArraySongList(aid, reqServerJSONArray);

                saveAlbums(mContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the songs from the source album and prepends them to the target. Each side uses its
     * loaded list where one exists and its stored JSON array otherwise. The source album must be
     * in the album list.
     */
    public static void songMoveToAnotherAlbum(int sourceAid, int targetAid, List<SongDao> updateSongDaoList, Context mContext) {
        // 원본 앨범에서 이동할 곡들을 제거한다.
        AlbumDao sourceAlbumDao = getAlbumDao(sourceAid);
        int sourceSongCount = sourceAlbumDao.getSongCount();
        // The count drops by the number of songs moved unless it is already 0: a count of 5 with 2
        // songs gives 3. With a loaded list, getSongCount returns the list size instead, so this
        // matters for the unloaded branch.
        sourceAlbumDao.setSongCount(sourceSongCount >= 1 ? sourceSongCount - updateSongDaoList.size() : sourceSongCount);
        if (sourceAlbumDao != null && sourceAlbumDao.getSongList() != null) {
            SongDao quickItemDao;
            int deleteItemCount = 0;
            for (int j = 0; j < sourceAlbumDao.getSongList().size(); j++) {
                quickItemDao = sourceAlbumDao.getSongList().get(j);
                for (int i = 0; i < updateSongDaoList.size(); i++) {
                    if (updateSongDaoList.get(i).getSid() == quickItemDao.getSid()) {
                        sourceAlbumDao.getSongList().remove(quickItemDao);
                        // remove shifts later items down one place, so j steps back to check the
                        // item now at this index.
                        j--;
                        deleteItemCount++;
                        break;
                    }
                }
                // Stops once as many songs as were asked for have been removed.
                if (deleteItemCount >= updateSongDaoList.size()) {
                    break;
                }
            }

            // Rewrites the source album's JSON array from the trimmed list.
            reorderingSong(sourceAid, mContext);
        } else {
            // 곡 목록이 로드되지 않았으면 저장된 JSON 목록에서 직접 삭제한다.
            deleteSongs(sourceAid, updateSongDaoList, mContext);
        }

        // 대상 앨범의 앞쪽에 곡들을 추가한다.
        AlbumDao targetAlbumDao = getAlbumDao(targetAid);
        if (targetAlbumDao != null && targetAlbumDao.getSongList() != null) {
            SongDao quickItemDao;
            // Each song goes to index 0 with ordering counting down, so songs A, B and C get
            // orderings 2, 1 and 0 and end up at the front as C, B, A.
            int ordering = updateSongDaoList.size() - 1;
            for (int i = 0; i < updateSongDaoList.size(); i++) {
                quickItemDao = updateSongDaoList.get(i);
                quickItemDao.setAid(targetAid);
                quickItemDao.setOrdering(ordering);
                targetAlbumDao.getSongList().add(0, quickItemDao);
                ordering--;
            }

            // Rewrites the target album's JSON array from the grown list. The unloaded branch
            // instead prepends in the given order with ordering 0 and raises the count.
            reorderingSong(targetAid, mContext);
        } else {
            // 곡 목록이 로드되지 않았으면 저장된 JSON 목록에 직접 추가한다.
            moveToAnotherAlbumwSong(targetAid, updateSongDaoList, mContext);
        }
    }

    /**
     * Needs the album's song list to be loaded. The JSON array is rebuilt from that list in list
     * order, replaces the stored one, and is saved.
     */
    public static void reorderingSong(int aid, Context mContext) {
        AlbumDao albumDao = getAlbumDao(aid);
        if (albumDao != null) {
            // 현재 곡 목록 순서대로 JSON 목록을 다시 만들어 저장
            try {
                JSONArray reqDeleteServerJSONArray = new JSONArray();
                for (int i = 0; i < albumDao.getSongList().size(); i++) {
                    SongDao dao = albumDao.getSongList().get(i);

                    String tempJsonString = new Gson().toJson(dao);
                    JSONObject tempObj = new JSONObject(tempJsonString);
                    // mil초 단위면 초 단위로 바꾼다.
                    long regdateValue = tempObj.getLong("regdateValue");
                    if (regdateValue > 10000000000L) {
                        tempObj.put("regdateValue", regdateValue / 1000);
                    }
                    setTrackInfoRequestParameters(dao, tempObj);
                    reqDeleteServerJSONArray.put(tempObj);
                }

                AlbumDao.putJSONArraySongList(albumDao.getAid(), reqDeleteServerJSONArray);
                saveAlbums(mContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the first JSON entry whose sid matches, replaces it at the same index with the updated
     * song (regdateValue in seconds) and saves; with no match, nothing is written. A loaded list
     * gets the caller's object in the matching slot.
     */
    public static void updateSong(int aid, SongDao updateSongDao, Context mContext) {
        JsonParser parser;
        JsonElement element;
        JSONObject quickItemObj;

        JSONArray deleteServerJSONArray;
        try {
            deleteServerJSONArray = AlbumDao.getJSONArraySongList(aid);
            for (int i = 0; i < deleteServerJSONArray.length(); i++) {
                quickItemObj = deleteServerJSONArray.getJSONObject(i);
                parser = new JsonParser();
                element = parser.parse(quickItemObj.toString());
                SongDao dao = new Gson().fromJson(element, SongDao.class);
                if (dao.getSid() == updateSongDao.getSid()) {
                    String tempJsonString = new Gson().toJson(updateSongDao);
                    JSONObject tempObj = new JSONObject(tempJsonString);
                    long regdateValue = tempObj.getLong("regdateValue");
                    tempObj.put("regdateValue", regdateValue >= 10000000000L ? regdateValue / 1000 : regdateValue);
                    setTrackInfoRequestParameters(updateSongDao, tempObj);
                    deleteServerJSONArray.put(i, tempObj);
                    AlbumDao.putJSONArraySongList(aid, deleteServerJSONArray);
                    saveAlbums(mContext);

                    AlbumDao albumDao = getAlbumDao(aid);
                    if (albumDao != null && albumDao.getSongList() != null) {
                        List<SongDao> songList = albumDao.getSongList();
                        for (int j = 0; j < songList.size(); j++) {
                            if (updateSongDao.getSid() == songList.get(j).getSid()) {
                                songList.set(j, updateSongDao);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes from album aid's JSON array each entry whose sid matches any given song, and deletes
     * the first loaded song with that sid. The file is saved even when nothing matched.
     */
    public static void deleteSongs(int aid, List<SongDao> songDaoList, Context mContext) {
        JsonParser parser;
        JsonElement element;
        JSONObject quickItemObj;

        try {
            JSONArray deleteServerJSONArray = AlbumDao.getJSONArraySongList(aid);
            for (int i = 0; i < deleteServerJSONArray.length(); i++) {
                quickItemObj = deleteServerJSONArray.getJSONObject(i);
                parser = new JsonParser();
                element = parser.parse(quickItemObj.toString());
                SongDao dao = new Gson().fromJson(element, SongDao.class);
                for (int j = 0; j < songDaoList.size(); j++) {
                    SongDao quickItemDao = songDaoList.get(j);
                    if (dao.getSid() == quickItemDao.getSid()) {
                        deleteServerJSONArray.remove(i);
                        // The array shifted after remove, so the same index is checked again.
                        i--;

                        AlbumDao albumDao = getAlbumDao(aid);
                        if (albumDao != null && albumDao.getSongList() != null) {
                            List<SongDao> songList = albumDao.getSongList();
                            for (int k = 0; k < songList.size(); k++) {
                                if (quickItemDao.getSid() == songList.get(k).getSid()) {
                                    songList.remove(k);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }

            AlbumDao.putJSONArraySongList(aid, deleteServerJSONArray);
            saveAlbums(mContext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the object's instrumentList with one entry per track in the song's track map, each
     * carrying the song's uid, sid, aid and genreCode. The field names match those getSongDao
     * reads back, so saved tracks load again. A null track map leaves the object as it was.
     */
    public static void setTrackInfoRequestParameters(SongDao songDao, JSONObject likeListJSONObject) {
        try {
            if (songDao.getTrackInfoMap() != null) {
                Iterator<Map.Entry<Integer, TrackInfo>> mapIter = songDao.getTrackInfoMap().entrySet().iterator();
                Map.Entry<Integer, TrackInfo> entry;
                TrackInfo trackInfo;
                JSONArray instrumentListJSONArray = new JSONArray();

                while (mapIter.hasNext()) {
                    entry = mapIter.next();
                    trackInfo = entry.getValue();
                    JSONObject instrumentInfoJSONObj = new JSONObject();
                    instrumentInfoJSONObj.put("uid", songDao.getUid());
                    instrumentInfoJSONObj.put("sid", songDao.getSid());
                    instrumentInfoJSONObj.put("aid", songDao.getAid());
                    instrumentInfoJSONObj.put("genreCode", songDao.getGenreCode());
                    instrumentInfoJSONObj.put("instrumentNumber", trackInfo.getInstrumentOrder());
                    instrumentInfoJSONObj.put("instRefIndex", trackInfo.getSelectedInstNumber());
                    instrumentInfoJSONObj.put("soloStatus", trackInfo.getSoloStatus());
                    instrumentInfoJSONObj.put("volume", trackInfo.getVolume());
                    instrumentListJSONArray.put(instrumentInfoJSONObj);
                }

                likeListJSONObject.put("instrumentList", instrumentListJSONArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Next album ordering is the largest ordering plus one, ignoring nulls. Orderings 3 and 5 give
     * 6; an empty list, or orderings all at 0 or below, give 1.
     */
    public static int getAlbumOrdering() {
        int ordering = 0;
        for (int i = 0; i < ALBUMDAO_LIST.size(); i++) {
            if (ALBUMDAO_LIST.get(i) != null && ordering < ALBUMDAO_LIST.get(i).getOrdering()) {
                ordering = ALBUMDAO_LIST.get(i).getOrdering();
            }
        }
        ordering++;
        return ordering;
    }

    /**
     * Expects the list to end with the placeholder null: that entry is dropped, the album appended
     * and the null put back at the end. On an empty list the first remove throws.
     */
    public static void insertNewAlbum(AlbumDao albumDao, Context mContext) {
        ALBUMDAO_LIST.remove(ALBUMDAO_LIST.size() - 1);
        ALBUMDAO_LIST.add(albumDao);
        ALBUMDAO_LIST.add(null);
        saveAlbums(mContext);
    }

    /**
     * Only saves; callers change an album's fields first and then call this.
     */
    public static void updateAlbum(Context mContext) {
        saveAlbums(mContext);
    }

    /**
     * Writes every non-null album as Gson JSON, skipping nulls. A JSON error is logged, and the
     * albums added before it are still written.
     */
    private static void saveAlbums(Context mContext) {
        JSONArray albumsJSONArray = new JSONArray();
        AlbumDao ad;
        String jsonString;
        JSONObject jsonObject;
        JSONArray quickItemJSONArray;
        try {
            for (int i = 0; i < ALBUMDAO_LIST.size(); i++) {
                ad = ALBUMDAO_LIST.get(i);
                if (ad != null) {
                    jsonString = new Gson().toJson(ad);
                    jsonObject = new JSONObject(jsonString);

                    quickItemJSONArray = AlbumDao.getJSONArraySongList(ad.getAid());

                    if (quickItemJSONArray == null) {
                        // songCount comes from the stored JSON array, not from the loaded list: an
                        // absent array gives 0.
                        jsonObject.put("songCount", 0);
                    } else {
                        jsonObject.put("songCount", quickItemJSONArray.length());
                    }
                    // Any songList Gson wrote from the loaded list is replaced by the stored JSON
                    // array, so saved song data comes from the map. Putting a null array removes
                    // the key in org.json.
                    jsonObject.put("songList", quickItemJSONArray);
                    albumsJSONArray.put(jsonObject);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Creates files/as when it is missing, then overwrites asdata.json with the whole array,
        // using the platform's default encoding.
        String asdataRootPath = mContext.getFilesDir().getPath() + "/as/";
        File asFile = new File(asdataRootPath);
        if (!asFile.exists()) {
            asFile.mkdir();
        }
        String asdataPath = mContext.getFilesDir().getPath() + "/as/asdata.json";
        try {
            FileOutputStream os = new FileOutputStream(new File(asdataPath));
            jsonString = albumsJSONArray.toString();
            os.write(jsonString.getBytes());
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
