/*
 * Lays out a robot chat's command titles as rows of tappable text cells sized to the screen width,
 * and turns taps into actions on the hosting IMRobotActivity. When the view is created, upDate
 * measures every title with the paint of the layout's title TextView, then letUsRock wraps the
 * commands greedily into rows through lineNum. Up to four rows are drawn inline by createPage.
 * More rows are split across RobotCommandPanelPage fragments in a ViewPager, with one indicator
 * dot per page. The commands field must be filled before the view is created, and wordWidthList
 * must stay index-aligned with it because lineNum reads widths by position.
 */
package cc.privarel.travel.view.common.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.privarel.travel.R;
import cc.privarel.travel.components.BaseFragment;
import cc.privarel.travel.models.HtRobotCommand;
import cc.privarel.travel.util.DataProvider;
import cc.privarel.travel.util.MessageHelper;
import cc.privarel.travel.util.StringUtil;
import cc.privarel.travel.view.common.activity.IMRobotActivity;

import com.easemob.chat.EMMessage;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RobotCommandPanel extends BaseFragment {

    /**
     * Commands to show, assigned by the caller before onCreateView; a null list makes upDate throw
     * on its first loop.
     */
    public ArrayList<HtRobotCommand> commands;

    public ViewPager vp;
    public LinearLayout dotLl;
    /**
     * One indicator ImageView per pager page, in page order, so onPageSelected can match a dot to
     * a page by index.
     */
    public List<ImageView> dotsList = new ArrayList<>();
    /**
     * Page fragments handed out by MainTabFragmentAdapter; each holds the flattened commands of up
     * to maxLineNum rows.
     */
    public List<RobotCommandPanelPage> pageList = new ArrayList<>();
    private MainTabFragmentAdapter mainTabFragmentAdapter;
    /**
     * Measured width of each command title, in the same order as commands; lineNum pairs the two
     * lists by index.
     */
    private ArrayList<Number> wordWidthList;
    /**
     * Keyed by command id, holding the title and its measured width; a repeated id keeps only the
     * last entry written.
     */
    private Map<Number, Map<String, Object>> wordPool; // 字符串对应长度的数据字典
    /**
     * Only its TextPaint is read, so every measured width follows that view's font and text size.
     */
    public TextView measureTv;
    public LinearLayout commandPanel;
    public RelativeLayout command_panel_ll_border;
    public View view;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wordPool = new HashMap<>();
        wordWidthList = new ArrayList<>();
        pageList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.common_fragment_robot_command_panel, container, false);

        measureTv = (TextView) view.findViewById(R.id.title);
        commandPanel = (LinearLayout) view.findViewById(R.id.command_panel);
        command_panel_ll_border = (RelativeLayout) view.findViewById(R.id.command_panel_ll_border);
        vp = (ViewPager) view.findViewById(R.id.id_page_vp);
        dotLl = (LinearLayout) view.findViewById(R.id.dot_ll);
        // Emptied each time the view is rebuilt; otherwise widths would be appended after the old
        // ones and lineNum would index past the end of commands.
        dotsList.clear();
        wordWidthList.clear();
        pageList.clear();
        upDate();
        return view;
    }


    /**
     * Needs measureTv and commandPanel already found, since measureWidth reads measureTv's paint
     * and the layout draws into commandPanel.
     */
    public void upDate() {

        // 存入字典
        for (final HtRobotCommand command : commands) {
            int width = measureWidth(command.title);
            wordWidthList.add(width);
            Map<String, Object> commandWidth = new HashMap<>();
            commandWidth.put("title", command.title);
            commandWidth.put("width", width);
            wordPool.put(command.id, commandWidth);
        }
        // Row width is the screen width less 20 designed dp; at most 4 rows show inline, and each
        // command reserves 12 designed dp on each side while rows are wrapped.
        letUsRock(commands, LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.designedDP2px(20), 4, LocalDisplay.designedDP2px(12), commandPanel);

    }

    // 开始动手
    public void letUsRock(ArrayList<HtRobotCommand> commands, int maxWidth, int maxLineNum, int padding, LinearLayout panel) {
        ArrayList<ArrayList<HtRobotCommand>> panelList = lineNum(commands, maxWidth, padding);

        // More rows than fit inline, so the inline panel and its border are hidden and the pager
        // with its dots is shown instead.
        if (panelList.size() > maxLineNum) {

            vp.setVisibility(View.VISIBLE);
            dotLl.setVisibility(View.VISIBLE);
            commandPanel.setVisibility(View.GONE);
            command_panel_ll_border.setVisibility(View.GONE);

            // Ceiling division: 9 rows at 4 per page gives 9 / 4 = 2, plus 1 for the remainder, so
            // 3 pages.
            int pageNum = panelList.size() / maxLineNum;
            if (panelList.size() % maxLineNum > 0) {
                pageNum++;
            }

            boolean first = true;
            for (int i = 0; i < pageNum; i++) {

                RobotCommandPanelPage page = new RobotCommandPanelPage();
                ArrayList<HtRobotCommand> wantsCommand = new ArrayList<>();

                // Clamps the last page's range; with 9 rows, page i = 2 takes rows 8 up to min(9,
                // 12) = 9, which is row 8 alone.
                int minNum = Math.min(panelList.size(), (i + 1) * maxLineNum);
                for (int j = i * maxLineNum; j < minNum; j++) {
                    // Rows are flattened into one list; the page fragment measures and wraps them
                    // into rows again itself.
                    wantsCommand.addAll(panelList.get(j));
                }

                page.commands = wantsCommand;
                pageList.add(page);

                ImageView dot = new ImageView(getContext());

                // Only the first dot starts as checked, matching the pager's initial page 0.
                if (first) {
                    // getResources needs the fragment attached to an activity, hence the isAdded
                    // check; a dot made while detached gets no image.
                    if (isAdded()) {
                        dot.setImageDrawable(getResources().getDrawable(R.mipmap.robot_dot_check));
                    }

                } else {
                    if (isAdded()) {
                        dot.setImageDrawable(getResources().getDrawable(R.mipmap.robot_dot_uncheck));
                    }

                }
                dot.setPadding(8, 0, 8, 0);

                dotsList.add(dot);
                dotLl.addView(dot);

                first = false;

            }

            // The child fragment manager is used because the pages are fragments nested inside
            // this one.
            mainTabFragmentAdapter = new MainTabFragmentAdapter(getChildFragmentManager());

            vp.setAdapter(mainTabFragmentAdapter);

            vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Redraws every dot, so only the dot whose index equals the selected page
                    // shows as checked.
                    for (int i = 0; i < dotsList.size(); i++) {
                        ImageView iv = dotsList.get(i);

                        // 当前页的点设为选中，其它的为未选中
                        if (i == position) {
                            iv.setImageDrawable(getResources().getDrawable(R.mipmap.robot_dot_check));
                        } else {
                            iv.setImageDrawable(getResources().getDrawable(R.mipmap.robot_dot_uncheck));
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        } else {
            // Few enough rows: the pager is hidden, the dot row keeps its space as INVISIBLE, and
            // the rows are drawn straight into the panel.
            vp.setVisibility(View.GONE);
            dotLl.setVisibility(View.INVISIBLE);

            commandPanel.setVisibility(View.VISIBLE);
            command_panel_ll_border.setVisibility(View.VISIBLE);
            createPage(panelList, panel, maxWidth);
        }

    }

    /**
     * Builds one horizontal row layout per wrapped line and fills it with cells; each divider
     * between rows is appended to commandPanel right after its row, which only interleaves
     * correctly because the panel passed in is commandPanel.
     */
    private void createPage(ArrayList<ArrayList<HtRobotCommand>> panelList, LinearLayout panel, int maxWidth) {
        int index = 0;
        for (ArrayList<HtRobotCommand> commandList : panelList) {
            index++;
            LinearLayout ll = new LinearLayout(getContext());
            panel.addView(ll);
            ll.getLayoutParams().height = LocalDisplay.designedDP2px(35);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            int totalWidth = 0;
            int size = commandList.size();
            for (HtRobotCommand command : commandList) {
                totalWidth += measureWidth(command.title);
            }

            // Spreads the row's spare width as equal left and right padding on each cell: maxWidth
            // 1000 with titles 200, 150 and 250 leaves 400 over 3 × 2 sides, so 66 px per side.
            // totalWidth leaves out the 2 × padding lineNum counted, so that space is shared out
            // too.
            int paddingWant = (maxWidth - totalWidth) / (size + size);

            boolean isLeft = true;
            boolean isRight = false;
            View line = new View(getContext());
            line.setBackgroundColor(getResources().getColor(R.color.ht_gray));
            // Every row except the last gets a 2 px gray divider below it.
            if (index != panelList.size()) {
                commandPanel.addView(line);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
                params.setMargins(2, 0, 15, 0);
                params.height = 2;
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                line.setLayoutParams(params);
            }
            for (int i = 0; i < commandList.size(); i++) {

                // The last cell of the row is flagged so it stretches over the width still free.
                if (i == commandList.size() - 1) {
                    isRight = true;
                }
                final HtRobotCommand command = commandList.get(i);
                createTextView(command, paddingWant, ll, isRight,isLeft);
                // Only the first cell of a row is flagged left, so each later cell gets a vertical
                // divider before it.
                isLeft = false;
            }
        }
    }

    // 将命令条排到行
    private ArrayList<ArrayList<HtRobotCommand>> lineNum(ArrayList<HtRobotCommand> commands, int maxWidth, int padding) {
        // Greedy wrapping: each command is placed on the current row until adding it would exceed
        // maxWidth. A single command wider than maxWidth still gets a row of its own. A row is
        // only closed when it already holds a command, so no empty row is added.
        int nowLineWidth = 0;
        ArrayList<ArrayList<HtRobotCommand>> panel = new ArrayList<>(); // 表示各行命令的数
        ArrayList<HtRobotCommand> commandLine = new ArrayList<>(); // 保存一行的命令
        // Loops over wordWidthList rather than commands, so both must have the same length and
        // order, as upDate builds them.
        for (int i = 0; i < wordWidthList.size(); i++) {
            // 当前命令的总长度为命名的长度再加上两倍的Padding
            int nowWidth = wordWidthList.get(i).intValue() + padding + padding;
            // 如果当前长度加上之前的命令长度大于行长度，则开始下一行
            if (nowWidth + nowLineWidth > maxWidth && nowLineWidth != 0) {
                panel.add(commandLine);
                commandLine = new ArrayList<>();
                nowLineWidth = 0;
            }
            // 将命令加入到一行中
            commandLine.add(commands.get(i));
            nowLineWidth += nowWidth;
        }
        // 最后一行存在且没有存入行数组，则再存入
        if (nowLineWidth != 0) {
            panel.add(commandLine);
        }

        return panel;
    }

    // 计算长度
    private int measureWidth(String word) {
        // getTextBounds gives the pixel bounds of the drawn glyphs; 24 px is added on top, so a
        // title 100 px wide counts as 124.
        Rect bounds = new Rect();
        TextPaint paint = measureTv.getPaint();
        paint.getTextBounds(word, 0, word.length(), bounds);
        return bounds.width() + 24;

    }
    // 创建命令
    private void createTextView(final HtRobotCommand command, int padding, LinearLayout ll, boolean isRight,boolean isLeft) {
        // A 2 px gray divider goes before every cell but the first, so a row of n cells gets n - 1
        // dividers.
        if(!isLeft){
            View line = new View(getContext());
            line.setBackgroundColor(getResources().getColor(R.color.ht_gray));
            ll.addView(line);
            line.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            line.getLayoutParams().width = 2;
        }
        TextView titleTv = new TextView(getContext());
        ll.addView(titleTv);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTv.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // MATCH_PARENT on the last cell gives it whatever width the earlier WRAP_CONTENT cells
        // leave in the row.
        if (isRight) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        titleTv.setPadding(padding, 0, padding, 0);
        titleTv.setText(command.title);
        titleTv.setTextColor(getResources().getColor(R.color.ht_black));
        titleTv.setTextSize(12);
        titleTv.setMaxLines(1);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setLayoutParams(params);
        titleTv.setBackground(getResources().getDrawable(R.drawable.robot_click_item_selector));
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The message is built on every tap but only sent in the branch where destination
                // type is not "-99".
                EMMessage message = MessageHelper.getInstance()
                        .createCommandMessage(command.id, command.destination_code, command.destination_type, command.title);
                // 切换机器人 菜单导航
                IMRobotActivity imRobotActivity = (IMRobotActivity) getActivity();
                // The host must be an IMRobotActivity or the cast above throws. Destination type
                // "-99" sends nothing; it clears needShowPanel and shows all locations.
                if (command.destination_type.equals("-99")) {
                    imRobotActivity.needShowPanel = false;
                    imRobotActivity.showAllLocation();
                } else {
                    imRobotActivity.sendCommandMessage(message, command);
                    // robotFragmentLevel decides what a tap updates: -1 records the title as the
                    // static city name and shows it; 0 and 1 store the alias, or the default label
                    // 分类 when it is empty, under the first- or second-menu key; other levels store
                    // nothing. Every level but -1 then calls hiddenMenu.
                    if (imRobotActivity.robotFragmentLevel == -1) {
                        IMRobotActivity.cityName = command.title;
                        imRobotActivity.all_project_tv.setText(command.title);
                    } else {
                        if (imRobotActivity.robotFragmentLevel == 0) {
                            if (StringUtil.isEmpty(command.alias)) {
                                DataProvider.getInstance().put("first_menu_tv", "分类");
                            } else {
                                DataProvider.getInstance().put("first_menu_tv", command.alias);
                            }
                        } else if (imRobotActivity.robotFragmentLevel == 1) {
                            if (StringUtil.isEmpty(command.alias)) {
                                DataProvider.getInstance().put("second_menu_tv", "分类");
                            } else {
                                DataProvider.getInstance().put("second_menu_tv", command.alias);
                            }
                        }
                        imRobotActivity.hiddenMenu();
                    }
                }
            }
        });
    }

    /**
     * Serves the page fragments already built in pageList, by position.
     */
    private class MainTabFragmentAdapter extends FragmentPagerAdapter {


        public MainTabFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return pageList.get(position);
        }

        @Override
        public int getCount() {

            return RobotCommandPanel.this.pageList == null ? 0 : RobotCommandPanel.this.pageList.size();
        }
    }
}
