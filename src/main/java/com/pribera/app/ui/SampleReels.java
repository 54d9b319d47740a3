/*
 * Shows the user's works as a grouped, paged list. Each page from the server is an object whose
 * keys are time labels and whose values are arrays of works. These are flattened into header rows
 * followed by work rows in mData. initData restarts from page one and clears groupMap, while
 * loadMoreData increments Pages and appends; both go through getProductList, whose isInit flag
 * decides whether the list is replaced or extended. Query filters come from the hosting activity's
 * intent and are removed in onStop; tapping a row opens WorksInformation with its id.
 */
package com.pribera.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribera.app.R;
import com.pribera.app.adapter.SampleReelsAdapter;
import com.pribera.app.api.remote.CopyrightCloudApi;
import com.pribera.app.bean.Works;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleReels extends Fragment {
    SwipeRefreshListView swipeRefreshListView;
    ListView list_sample_reels;
    /**
     * These are the server's type codes, mapped to icons in getProductList. Any other code falls
     * back to the document icon.
     */
    private static final String PHOTO = "1";//照片
    private static final String WORD = "2";//文档
    private static final String VIDEO = "3";//视频
    private static final String AUDIO = "4";//音频
    /**
     * Sent as the page size on every request, for both refresh and load-more.
     */
    private static final String PAGESIZE = "100";

    /**
     * Page number of the last page requested. loadMoreData raises it before the request, and a
     * failed load-more lowers it back.
     */
    private int Pages = 1;//默认第一页
    private String productName;
    private String startDate;
    private String endDate;

    /**
     * Records the time labels already turned into header rows, so a label that appears again on a
     * later page does not add a second header. initData clears it together with the page count.
     */
    private final Map<String, String> groupMap = new HashMap<String, String>();//分组MAP，用来判断是否已经存在相同的标记

    List<Works> mData = new LinkedList<>();
    SampleReelsAdapter mAdapter;

    public static SampleReels newInstance() {
        SampleReels fragment = new SampleReels();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sample_reels, container, false);
        TextView search = (TextView) view.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SampleReels.this.getActivity(), Search.class);
                SampleReels.this.startActivity(i);

            }
        });
        swipeRefreshListView = (SwipeRefreshListView) view.findViewById(R.id.srlv);
        //作品列表-view
        list_sample_reels = (ListView) view.findViewById(R.id.list_sample_reels);
        // The adapter gets the same list object as mData, so later changes to mData show after
        // notifyDataSetChanged. The cast holds because mData is created as a LinkedList.
        mAdapter = new SampleReelsAdapter((LinkedList<Works>) mData, getActivity());
        //作品集列表绑定adapter
        list_sample_reels.setAdapter(mAdapter);
        // Filters may be null when the activity was started without them; they are passed on to
        // the request unchanged.
        Intent data = getActivity().getIntent();
        //获取查询的参数
        productName = data.getStringExtra("productName");
        startDate = data.getStringExtra("startDate");
        endDate = data.getStringExtra("endDate");

        swipeRefreshListView.measure(0, 0);
        swipeRefreshListView.setRefreshing(true);
        initEvent();
        // The first load asks for page "1", with the refresh indicator switched on just before so
        // it shows during this request.
        initData(productName, startDate, endDate, PAGESIZE, "1");
        //条目监听事件
        list_sample_reels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ListView listView = (ListView) parent;
                // Header rows are Works objects too, so this cast succeeds for every row.
                Works works = (Works) listView.getItemAtPosition(position);
                Long productId = works.getId();
                Intent i = new Intent(SampleReels.this.getActivity(), WorksInformation.class);

                i.putExtra("id", productId);
                SampleReels.this.startActivity(i);

            }
        });
        return view;
    }

    //离开当前界面清除数据
    @Override
    public void onStop() {
        super.onStop();
        // Because the extras are removed, if this view is later created again from the same
        // intent, the filters read in onCreateView are null.
        getActivity().getIntent().removeExtra("productName");
        getActivity().getIntent().removeExtra("startDate");
        getActivity().getIntent().removeExtra("endDate");

    }

    /**
     * 初始化监听事件
     */
    private void initEvent() {
        // 监听刷新事件
        swipeRefreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses the filters captured in onCreateView and restarts at page
                // one.
                initData(productName, startDate, endDate, PAGESIZE, "1");
            }
        });

        // 监听加载更多事件
        swipeRefreshListView.setOnLoadMoreListener(new SwipeRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData(productName, startDate, endDate, PAGESIZE);
            }
        });
    }


    private void initData(String productName, String startDate, String endDate, String pageSize, String pagination) {
        // Clearing groupMap here lets the replacement list get its header rows again. mData itself
        // is cleared only when a non-empty response arrives, so the old rows stay visible until
        // then.
        groupMap.clear();
        Pages = 1;
        getProductList(productName, startDate, endDate, pageSize, pagination, true);
    }

    /**
     * 加载更多
     */
    private void loadMoreData(String productName, String startDate, String endDate, String pageSize) {
        //页数加1
        Pages++;
        // For example, after the first page Pages is 1, so the first load-more requests "2".
        String pagination = String.valueOf(Pages);
        getProductList(productName, startDate, endDate, pageSize, pagination, false);


    }

    private void getProductList(String productName, String startDate, String endDate, String pageSize, String pagination, final boolean isInit) {
        // Only load-more calls setLoadingInfo(true) up front; the initial and refresh paths use
        // the refresh indicator instead.
        if (!isInit) {
            swipeRefreshListView.setLoadingInfo(true);
        }
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        boolean status = response.getBoolean("status");
                        if (status) {
                            //结果集
                            JSONObject result = response.getJSONObject("resultData");
                            //解析结果集
                            if (result.length() > 0) {
                                // Rows are built into a local list and added to mData only after
                                // every key parses. A JSONException partway through therefore
                                // leaves the displayed list unchanged.
                                Iterator<String> keys = result.keys();
                                List<Works> productList = new LinkedList<>();
                                while (keys.hasNext()) {
                                    //遍历每一个时间标记
                                    String key = keys.next();
                                    //日志标记
                                    Works tag = new Works();
                                    //时间标记也是一条数据
                                    tag.setWorksTime(key);
                                    tag.setIsTag(true);
                                    // A header row uses the time label as both key and value, and
                                    // only its first appearance adds a row. Works under a repeated
                                    // label are still appended, just without a new header.
                                    if (!groupMap.containsKey(tag.getWorksTime())) {
                                        groupMap.put(tag.getWorksTime(), tag.getWorksTime());
                                        productList.add(tag);
                                    }
                                    //获得每一个时间标记下的内容 list
                                    JSONArray array = (JSONArray) result.get(key);
                                    // Each entry must carry productName, type, updateTime and id;
                                    // a missing one throws JSONException and drops the whole page.
                                    for (int i = 0; i < array.length(); i++) {
                                        Works content = new Works();
                                        JSONObject object = array.getJSONObject(i);
                                        String name = object.getString("productName");//作品名
                                        String type = object.getString("type");//作品类型
                                        String date = object.getString("updateTime");//日期
                                        Long id = object.getLong("id");
                                        content.setaName(name);

                                        //作品图标
                                        switch (type) {

                                            // For example, type "3" selects works_register4 and
                                            // "4" selects works_register3, while an unknown type
                                            // uses works_register2 like a document.
                                            case PHOTO:
                                                content.setWorksIcon(R.drawable.works_register1);
                                                break;
                                            case WORD:
                                                content.setWorksIcon(R.drawable.works_register2);
                                                break;
                                            case VIDEO:
                                                content.setWorksIcon(R.drawable.works_register4);
                                                break;
                                            case AUDIO:
                                                content.setWorksIcon(R.drawable.works_register3);
                                                break;
                                            default:
                                                content.setWorksIcon(R.drawable.works_register2);
                                                break;


                                        }

                                        //添加日志时间
                                        content.setWorksTime(date);
                                        //添加id
                                        content.setId(id);
                                        //添加到带有分组内容List
                                        productList.add(content);


                                    }


                                }
                                // A refresh replaces the old rows and clears the no-more-data
                                // state only at this point, once the new page has parsed.
                                if (isInit) {
                                    mData.clear();
                                    swipeRefreshListView.setNoMoreData(false);
                                }
                                mData.addAll(productList);
                                mAdapter.notifyDataSetChanged();
                                if (swipeRefreshListView.getIsLoading()) {
                                    swipeRefreshListView.setLoading(false);
                                }
                            } else {
                                // An empty first page clears the no-more-data state, while an
                                // empty load-more page sets it and turns off the loading info.
                                if (isInit) {
                                    swipeRefreshListView.setLoading(false);
                                    swipeRefreshListView.setNoMoreData(false);
                                } else {
                                    swipeRefreshListView.setNoMoreData(true);
                                    swipeRefreshListView.setLoadingInfo(false);
                                }

                            }
                        } else {
                            // With status false the list is left as it is; only the loading state
                            // is reset.
                            if (swipeRefreshListView.getIsLoading()) {
                                swipeRefreshListView.setLoading(false);
                            }


                        }
                        // This runs for both status outcomes, so the refresh spinner stops after
                        // any response that parses.
                        if (swipeRefreshListView.isRefreshing()) {
                            swipeRefreshListView.setRefreshing(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both indicators are reset on failure. For a load-more, Pages is also lowered: a
                // failed request for page 3 sets it back to 2, so the next load-more asks for page
                // 3 again.
                if (swipeRefreshListView.isRefreshing()) swipeRefreshListView.setRefreshing(false);
                //加载更多完毕，请求失败
                if (swipeRefreshListView.getIsLoading()) swipeRefreshListView.setLoading(false);
                //该页未取到，下次加载更多时重新请求
                if (!isInit) Pages--;
                Toast.makeText(SampleReels.this.getActivity(), "网络错误，请检查网络设置", Toast.LENGTH_SHORT).show();
            }
        };
        // The activity is passed along with the handler, and the filter strings go through
        // unchanged, possibly null.
        CopyrightCloudApi.getProductList("app/product/listMy", productName, startDate, endDate, pageSize, pagination, getActivity(), handler);

    }
    


}
