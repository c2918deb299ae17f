/*
 * Persists app settings as entries grouped into named preference files through the inherited
 * SpUtils helpers. Most structured values are turned into JSON strings with fastjson on save and
 * parsed back on read. Readers return null, an empty container or hard-coded defaults when nothing
 * is stored. The delayer end time is cleared lazily: GetBtDelayerTime deletes it once it has
 * passed, and GetBtDelayerTimeStr calls it first so tips appear only while a delay is pending. The
 * group readers all parse the per-group JSON that SaveBtGroup writes under the group's Id.
 */
package am.doit.dohome.strip.Utils;

import am.doit.dohome.strip.Bean.BleDevInfo;
import am.doit.dohome.strip.Bean.BleGroup;
import am.doit.dohome.strip.Global.Constants;
import am.doit.dohome.strip.MyView.ColorWheelPicker;
import am.doit.dohome.strip.R;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MySpUtils extends SpUtils {

    public final static String FILE_PICKER = "Picker";
    /**
     * This is a key prefix, not a full key. SaveColorStyleInfo appends an index to it, and
     * getAllColorStyleInfos selects every entry whose key contains it.
     */
    public final static String KEY_BT_COLOR_STYLE_INFO = "key_bt_color_style_info_";

    public final static String FILE_TAG = "TagString";
    public final static String KEY_LANGUAGE = "language";
    public final static String KEY_IS_FIRST_RUN = "key_is_first_run";

    public final static String KEY_MUSIC_CHANGE_STATE = "key_music_change_state";
    public final static String KEY_MUSIC_PATH_BE_PLAYING = "key_music_path";
    public final static String KEY_MUSIC_PATH_BE_PLAY_STATE = "key_music_state";
    public final static String KEY_MUSIC_AUTO_DEL = "key_music_auto_del";
    public final static String KEY_MUSIC_SHARE_ID = "key_music_share_id";
    public final static String KEY_MUSIC_FLAGS = "key_music_flags";
    public final static String KEY_BT_MEDIA_TAB_INDEX = "key_bt_media_tab_index";
    public final static String KEY_BT_MODE_INDEX = "key_bt_mode_index";
    public final static String KEY_BT_COLOR_STYLE_INDEX = "key_bt_color_style_index";
    public final static String KEY_BT_COLOR_BlOCK_INDEX = "key_bt_color_block_index";
    public final static String KEY_BT_COLOR_COLOR_INDEX = "key_bt_color_color_index";
    public final static String KEY_BT_COLOR_DYNAMIC = "key_bt_color_dynamic";
    public final static String KEY_BT_MUSIC_LOADED_FLAG = "key_bt_music_loaded_flag";
    public final static String KEY_BT_MUSIC_SCANED_FLAG = "key_bt_music_scaned_flag";
    public final static String KEY_BT_MIC_OPTION_INDEX = "key_bt_mic_option_index";
    public final static String KEY_BT_MIC_TYPE = "key_bt_mic_type";
    public final static String KEY_BT_TIMER_ON = "key_bt_timer_on";
    public final static String KEY_BT_TIMER_OFF = "key_bt_timer_off";
    public final static String KEY_BT_TIMER_INFO = "key_bt_timer_info";
    public final static String KEY_BT_DELAYER = "key_bt_delayer";
    /**
     * Both keys live in FILE_TIMER. SaveBtDelayerDate writes them together, and GetBtDelayerTime
     * removes them together once the time has passed.
     */
    public final static String BT_DELAYER_TIME="bt_delayer_time";
    public final static String BT_DELAYER_TIPS="bt_delayer_tips";

    public final static String FILE_BT_GROUP = "BTGroup";
    public final static String KEY_BT_GROUP_ID = "key_bt_group_id";
    public final static String KEY_BT_GROUP_NAME = "key_bt_group_name";
    public final static String KEY_BT_GROUP_INDEX = "key_bt_group_index";
    public final static String KEY_BT_GROUP_DEVS = "key_bt_group_devs";
    public final static String KEY_BT_GROUP_DEV_ADDRESS = "key_bt_group_dev_address";



    public final static String FILE_BT = "Bluetooth";
    public final static String FILE_CRASH = "Crash";
    public final static String FILE_MUSIC = "Music";
    public final static String FILE_TIMER = "Timer";
    public final static String FILE_BT_TIMER = "BTGroupTimer";
    /**
     * These four names are field names inside the JSON object stored under KEY_BT_DELAYER, not
     * preference keys of their own.
     */
    public final static String BT_DELAYER_ACTION = "bt_delayer_action";
    public final static String BT_DELAYER_HOUR = "bt_delayer_hour";
    public final static String BT_DELAYER_MINU = "bt_delayer_minu";
    public final static String BT_DELAYER_EXEC = "bt_delayer_exec";



    /**
     * The time must be an absolute epoch-millisecond value, because GetBtDelayerTime compares it
     * with Calendar.getInstance().getTimeInMillis().
     */
    public static void SaveBtDelayerDate(final Context context,final long time,final String tips){
        putString(context,FILE_TIMER,BT_DELAYER_TIPS,tips);
        putLong(context,FILE_TIMER,BT_DELAYER_TIME,time);
    }

    /**
     * Returns -1 when nothing is stored. A stored time 60000 ms in the future is returned as is. A
     * time 5 ms in the past gives offset -5, so both keys are deleted and -1 is returned. A stored
     * value of 0 or below skips the check and is returned unchanged.
     */
    public static long GetBtDelayerTime(final Context context){
        long time=getLong(context,FILE_TIMER,BT_DELAYER_TIME,-1);
        if(time>0) {
            long offset = time - Calendar.getInstance().getTimeInMillis();
            if (offset <= 0) {
                removeItem(context, FILE_TIMER, BT_DELAYER_TIME);
                removeItem(context, FILE_TIMER, BT_DELAYER_TIPS);
                time = -1;
            }
        }
        return time;
    }
    /**
     * Only a negative time counts as absent here, so a stored time of 0 still returns its tips.
     */
    public static String GetBtDelayerTimeStr(final Context context){
        long time =GetBtDelayerTime(context);
        if(time<0)return "";
        return getString(context,FILE_TIMER,BT_DELAYER_TIPS,"");
    }

    /**
     * Drops the whole download-flag map, not single entries.
     */
    public static void ResetDownloadFlags(final Context context){
        removeItem(context,FILE_MUSIC, KEY_MUSIC_FLAGS);
    }

    /**
     * Read-modify-write over the whole map. It does nothing when no map is stored or the map can't
     * be parsed. Removing a key that isn't there still rewrites the same map.
     */
    public static void removeDownLoadFlagByKey(final Context context, String key){
        Map<String,Integer>maps=GetDownLoadFlag(context);
        if(maps==null)return;
        maps.remove(key);
        SaveDownLoadFlag(context,maps);
    }
    /**
     * A null map is ignored, which keeps the earlier stored value. An empty map is stored as "{}".
     */
    public static void SaveDownLoadFlag(final Context context,Map<String,Integer>maps){
        if(maps==null)return;

        String result= JSON.toJSON(maps).toString();
        putString(context,FILE_MUSIC, KEY_MUSIC_FLAGS,result);
    }
    /**
     * Builds a fresh HashMap on each call. It returns null both when nothing is stored and when
     * parsing or the Integer cast fails, so callers can't tell the two apart. A stored "{}" gives
     * an empty map, not null.
     */
    public static Map<String,Integer> GetDownLoadFlag(final Context context){
        String result= getString(context,FILE_MUSIC, KEY_MUSIC_FLAGS,"");
        if("".equals(result))return null;
        try {
            Map<String, Integer> maps=new HashMap<>();
            JSONObject jsonObject = JSON.parseObject(result);
            for (Map.Entry<String, Object> s : jsonObject.entrySet()) {
                maps.put(s.getKey(), (Integer) s.getValue());
            }
            return maps;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Treats every entry in FILE_BT_GROUP as one group's JSON. List order follows map iteration,
     * not save order. Returns null instead of an empty list when no groups exist.
     */
    public static List<BleGroup>GetBtGroupList(final Context context){
        Map<String, String>jsMap=getMap(context,FILE_BT_GROUP);
        if(jsMap==null|| jsMap.size()==0)return null;
        List<BleGroup> bleGroups=new ArrayList<>();
        for (Map.Entry<String,String> s : jsMap.entrySet()) {
            BleGroup group = JSON.parseObject(s.getValue(), BleGroup.class);
            bleGroups.add(group);
        }
        return bleGroups;
    }
    /**
     * Keyed by group.Id, so saving another group with the same Id replaces the earlier one. group
     * and its Id must be non-null.
     */
    public static void SaveBtGroup(final Context context,final BleGroup group){
        String result= JSON.toJSON(group).toString();
        putString(context,FILE_BT_GROUP,group.Id,result);
    }
    public static String GetGroupNameById(final Context context,final String id){

        // id must be non-null. The main group's id never touches storage. An unknown id or bad
        // JSON falls back to the generic device name.
        if(id.equals(Constants.GROUP_MAIN_ID))return  context.getString(R.string.my_devices);
        String result= getString(context,FILE_BT_GROUP,id,"");
        if(result!=null&&!result.trim().equals("")){
            try {
                BleGroup group=JSON.parseObject(result, BleGroup.class);
                if(group==null)return context.getString(R.string.device);
                // A stored group whose Name is null returns null here, not the fallback string.
                return group.Name;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return context.getString(R.string.device);
    }
    /**
     * Returns the parsed DevInfoList as is, which may itself be null or empty. Returns null when
     * the id has no entry or its JSON is invalid.
     */
    public static List<BleDevInfo> GetBtGroupDevInfoList(final Context context,final String id){
        String result= getString(context,FILE_BT_GROUP,id,"");
        if(result!=null&&!result.trim().equals("")){
            try {
                BleGroup group=JSON.parseObject(result, BleGroup.class);
                if(group==null)return null;
                return group.DevInfoList;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Unlike GetBtGroupDevInfoList, this returns null for an empty device list too. Entries that
     * are null or have no address are skipped. For example, three devices with one null address
     * give two addresses, and all-null addresses give an empty list.
     */
    public static List<String> GetBtGroupDevAddressList(final Context context,final String id){
        String result= getString(context,FILE_BT_GROUP,id,"");
        if(result!=null&&!result.trim().equals("")){
            try {
                BleGroup group=JSON.parseObject(result, BleGroup.class);
                if(group==null||group.DevInfoList==null)return null;
                if(group.DevInfoList.size()==0)return null;
                List<String> myAddressList=new ArrayList<>();
                List<BleDevInfo>list=group.DevInfoList;
                int count=list.size();
                for (int a=0;a<count;a++){
                    BleDevInfo info=list.get(a);
                    if(info!=null&&info.address!=null){
                        myAddressList.add(info.address);
                    }
                }
                return myAddressList;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Clears only the JSON written by SaveBtDelayer in FILE_BT_TIMER. The FILE_TIMER keys written
     * by SaveBtDelayerDate are left alone.
     */
    public static void RemoveBtDelayer(final Context context){
        removeItem(context,MySpUtils.FILE_BT_TIMER,MySpUtils.KEY_BT_DELAYER);
    }

    /**
     * Every call overwrites the single stored delayer. exec goes in as a long, and GetBtDelayer
     * reads it back into slot 2.
     */
    public static void SaveBtDelayer(final Context context,final boolean action ,final int hour,final int minute,final long exec){
        Map<String, Object> jsonMap=new HashMap<>();
        jsonMap.put(BT_DELAYER_ACTION,action);
        jsonMap.put(BT_DELAYER_HOUR,hour);
        jsonMap.put(BT_DELAYER_MINU,minute);
        jsonMap.put(BT_DELAYER_EXEC,exec);
        String result=JSON.toJSON(jsonMap).toString();
        putString(context,MySpUtils.FILE_BT_TIMER,MySpUtils.KEY_BT_DELAYER,result);
    }
    /**
     * 0=hour
     * 1=minute
     * 2=time
     * 3=action
     * */
    public static Object[]GetBtDelayer(final Context context){
        // These defaults are returned when nothing is stored. Slot 2 then holds an Integer 0,
        // while a loaded value in that slot is a Long.
        Object[] Vas={0,0,0,false};
        String result=getString(context,MySpUtils.FILE_BT_TIMER,MySpUtils.KEY_BT_DELAYER,"");
        if("".equals(result))return Vas;
        Map<String,Object> maps = JSON.parseObject(result);
        Vas[0]=(Integer)maps.get(BT_DELAYER_HOUR);
        Vas[1]=(Integer)maps.get(BT_DELAYER_MINU);
        // Goes through Number because fastjson parses an integer that fits in int range as Integer
        // and a larger one as Long. longValue handles both.
        Vas[2]=((Number)maps.get(BT_DELAYER_EXEC)).longValue();
        Vas[3]=(Boolean)maps.get(BT_DELAYER_ACTION);
        return Vas;
    }

    public static void SaveBtTimer(final Context context,final Map<String,Integer>BtTimerMap,final boolean isOn){
        // isOn picks one of two keys in FILE_TIMER, so the on and off maps are stored separately.
        final String KeyName=isOn?KEY_BT_TIMER_ON:KEY_BT_TIMER_OFF;
        String result= JSON.toJSON(BtTimerMap).toString();
        putString(context,FILE_TIMER,KeyName,result);
    }
    /**
     * Inverts the stored map: each int value becomes a SparseArray key, and the JSON key becomes
     * its value. If {"a":3,"b":3} is stored, only one name survives at key 3, depending on
     * iteration order. Never returns null; it returns an empty SparseArray when nothing is stored
     * or parsing fails.
     */
    public static SparseArray<String> GetBtTimer(final Context context,final boolean isOn){
        final String KeyName=isOn?KEY_BT_TIMER_ON:KEY_BT_TIMER_OFF;
        SparseArray<String> timeMap=new SparseArray<>();
        String result= getString(context,FILE_TIMER,KeyName,null);
        if(result==null)return timeMap;
        try {
            JSONObject jsonObject = JSON.parseObject(result);
            for (Map.Entry<String, Object> s : jsonObject.entrySet()) {
                timeMap.put((int) s.getValue(), s.getKey());
            }
            return timeMap;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return timeMap;
    }

    /*
    * 记录闹钟Result的值
    * */
    public static void SaveBtTimerInfo(final Context context,final Map<String,Object> TimerBodyMap){
        // Overwrites any earlier info. getBtTimerInfo reads it back as a fastjson JSONObject.
        String result= JSON.toJSON(TimerBodyMap).toString();
        putString(context,FILE_TIMER,KEY_BT_TIMER_INFO,result);
    }
    /**
     * Returns null when nothing is stored or parsing fails. Numbers in the result come back as
     * fastjson picks them, as Integer or Long.
     */
    public static Map<String,Object> getBtTimerInfo(final Context context){
        String result= getString(context,FILE_TIMER,KEY_BT_TIMER_INFO,null);
        if(result==null)return null;
        try {
            return JSON.parseObject(result);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /***
     * 保存6个动态颜色
     * */
    public static boolean SaveDynamicColors(final Context context,final int[]colors){
        // Exactly six colors are required. Any other count returns false and writes nothing.
        if(colors==null||colors.length!=6)return false;
        Map<String,Integer>cMap=new HashMap<>();
        cMap.put("Color0",colors[0]);
        cMap.put("Color1",colors[1]);
        cMap.put("Color2",colors[2]);
        cMap.put("Color3",colors[3]);
        cMap.put("Color4",colors[4]);
        cMap.put("Color5",colors[5]);
        String result= JSON.toJSON(cMap).toString();
        putString(context,FILE_BT,KEY_BT_COLOR_DYNAMIC,result);
        return true;
    }
    public static int[] LoadDynamicColors(final Context context){
        // These defaults are used only when nothing is stored. A stored value replaces all six
        // slots, so all six Color keys must be present.
        int[] Colors={Color.CYAN,Color.RED,Color.GREEN,Color.BLUE,Color.YELLOW,Color.LTGRAY};
        String result= getString(context,FILE_BT,KEY_BT_COLOR_DYNAMIC,"");
        if("".equals(result))return Colors;
        Map<String,Object> cMap=JSON.parseObject(result);
        Colors[0]=(Integer)cMap.get("Color0");
        Colors[1]=(Integer)cMap.get("Color1");
        Colors[2]=(Integer)cMap.get("Color2");
        Colors[3]=(Integer)cMap.get("Color3");
        Colors[4]=(Integer)cMap.get("Color4");
        Colors[5]=(Integer)cMap.get("Color5");
        return Colors;
    }

    /**
     * 保存颜色色块数据到特定Json空间
     * */
    public static void SaveColorStyleInfo(final Context context,String index,ColorWheelPicker.ColorStyleBean colorStyleBean){
        String jsonResult = JSON.toJSON(colorStyleBean).toString();
        // Builds the full key from the prefix, e.g. index "2" becomes "key_bt_color_style_info_2".
        // Saving the same index again overwrites the earlier entry.
        index=KEY_BT_COLOR_STYLE_INFO+index;
        putString(context, FILE_PICKER, index, jsonResult);
    }

    /**
     * Returns null rather than an empty map when no matching entries exist. Result keys are the
     * full prefixed keys, not bare indexes. The match uses contains, not startsWith.
     */
    public static Map<String,ColorWheelPicker.ColorStyleBean> getAllColorStyleInfos(final Context context){
        Map<String,String> maps= getMap(context,FILE_PICKER);
        Map<String,ColorWheelPicker.ColorStyleBean> beanMap =  null;
        if(maps!=null&&maps.size()!=0){
            Set<String> keys=maps.keySet();
            for(String key:keys){
                if(key!=null&&key.contains(KEY_BT_COLOR_STYLE_INFO)) {
                    String json = maps.get(key);
                    if(json!=null&&!"".equals(json)) {
                        if(beanMap==null)beanMap=new HashMap<>();
                        ColorWheelPicker.ColorStyleBean bean=JSON.parseObject(json, ColorWheelPicker.ColorStyleBean.class);
                        beanMap.put(key,bean);
                    }
                }
            }
        }
        return beanMap;
    }

    /**
    saveFirstRun
    @param context 上下文
    @param firstRun 存储值
     */
    public static void saveFirstRun(Context context, boolean firstRun){
        // Stored as the text "true" or "false", not as a boolean, because getFirstRun compares the
        // string.
        putString(context,FILE_TAG,KEY_IS_FIRST_RUN,firstRun?"true":"false");
    }

    /**
     * get firstRun boolean
     * @param context 上下文
     * @return true if the stored flag is "true" or not yet stored
     */
    public static boolean getFirstRun(Context context){
        return getString(context,FILE_TAG,KEY_IS_FIRST_RUN,"true").equals("true");
    }


}
