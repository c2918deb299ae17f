/*
 * Runs a fastjson round trip for debugging: TestFastJson turns a single Person, a list of three
 * and a map keyed "1" to "3" into JSON strings, logs them, parses each back and logs or prints a
 * field, size or string from the result. The singleton from getInstance holds a Context that only
 * the private init sets, and CheckContent throws if it is still unset. Exceptions raised during
 * the round trip are caught and their stack traces printed rather than propagated.
 */
package am.doit.dohome.strip.ForTest;

import am.doit.dohome.strip.Utils.MyLogUtil;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 用于【测试】的管理类
 *
 */
public class TestManager {
    private Context mContext;

    public static TestManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The nested holder class creates the instance on the first getInstance call, and class
     * initialization makes that creation happen only once.
     */
    private static class Holder {
        private static final TestManager INSTANCE = new TestManager();
    }

    private void init(Context context) {
        mContext = context;
    }

    private void CheckContent() {
        if (null == mContext) {
            throw new RuntimeException("mContext is null, Please Call TintUtils.getInstance().init() first! ");
        }
    }

    public static void TestFastJson() {
        try{
            Person person = new Person(10, "张三");
            String strP= JSON.toJSON(person).toString();
            MyLogUtil.d(MyLogUtil.Debug,"将Person对象转成json:"+strP);
            Person person2= JSON.parseObject(strP,Person.class);
            MyLogUtil.d(MyLogUtil.Debug,"person.getName():"+person2.getName());

            List<Person>list=new ArrayList<>();
            list.add(new Person(10, "张三"));
            list.add(new Person(10, "李四"));
            list.add(new Person(10, "王五"));
            String strList= JSON.toJSON(list).toString();
            MyLogUtil.d(MyLogUtil.Debug,"将List<Person>转成json:"+strList);
            List<Person> listStr= JSON.parseArray(strList,Person.class);
            MyLogUtil.d(MyLogUtil.Debug,"list.size():"+listStr.size());

            Map<String,Person> map=new HashMap<>();
            map.put("1",new Person(10, "张三"));
            map.put("2",new Person(10, "李四"));
            map.put("3",new Person(10, "王五"));
            String strMap= JSON.toJSON(map).toString();
            MyLogUtil.d(MyLogUtil.Debug,"将Map<String,Person>转成json:"+strMap);
            // The map is parsed back generically, so the entry under key "1" is turned back into a
            // string and parsed again to get a typed Person.
            Map<String, Object> map2= JSON.parseObject(strMap);
            Person person3= JSONArray.parseObject(map2.get("1").toString(),Person.class);
            System.out.println("map2.toString():"+map2.toString());
            System.out.println("person2.getName():"+person3.getName());
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
