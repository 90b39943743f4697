/*
 * Draws one page of commands for the RobotCommandPanel pager: it receives a flat command list,
 * measures each title with the page layout's title TextView, wraps them greedily through lineNum,
 * and builds a row per line through createPage, with no cap on the row count. Taps go through the
 * same IMRobotActivity routing as the parent panel. commands must be set before the view is
 * created, and wordWidthList stays index-aligned with it.
 */
package cc.privarel.travel.view.common.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import java.util.Map;

public class RobotCommandPanelPage extends BaseFragment {

    /**
     * Flat command list assigned by RobotCommandPanel when it builds the page; a null list makes
     * onCreateView throw.
     */
    public ArrayList<HtRobotCommand> commands;
    public ViewPager vp;
    public LinearLayout dotLl;
    /**
     * Title widths in commands order; lineNum reads them by index.
     */
    private ArrayList<Number> wordWidthList;
    /**
     * Title and width per command id; a repeated id keeps only the last entry.
     */
    private Map<Number, Map<String, Object>> wordPool; // 字符串对应长度的数据字典
    /**
     * Only its paint is read, so widths depend on this page layout's title TextView.
     */
    public TextView measureTv;
    public LinearLayout commandPanel;
    public View view;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wordPool = new HashMap<>();
        wordWidthList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.common_fragment_robot_command_panel_page, container, false);

        measureTv = (TextView) view.findViewById(R.id.title);
        commandPanel = (LinearLayout) view.findViewById(R.id.command_panel);
        vp = (ViewPager) view.findViewById(R.id.id_page_vp);
        // Cleared so a recreated view does not append widths after the old ones, which would send
        // lineNum past the end of commands.
        wordWidthList.clear();
        for (final HtRobotCommand command : commands) {
            int width = measureWidth(command.title);
            wordWidthList.add(width);
            Map<String, Object> commandWidth = new HashMap<>();
            commandWidth.put("title",command.title);
            commandWidth.put("width",width);
            wordPool.put(command.id, commandWidth);
        }
        // Uses the same 20-designed-dp margin and 12-designed-dp side padding as the parent panel
        // when wrapping rows; no row limit applies here.
        letUsRock(commands, LocalDisplay.SCREEN_WIDTH_PIXELS - LocalDisplay.designedDP2px(20), LocalDisplay.designedDP2px(12), commandPanel);
        return view;

    }


    // 开始动手
    public void letUsRock(ArrayList<HtRobotCommand> commands, int maxWidth, int padding, LinearLayout panel) {
        ArrayList<ArrayList<HtRobotCommand>> panelList = lineNum(commands, maxWidth, padding);
        createPage(panelList, panel, maxWidth);
    }

    /**
     * Makes a 35-designed-dp horizontal row per wrapped line, with a 1 px gray divider appended to
     * commandPanel after every row except the last; this interleaving relies on panel being
     * commandPanel, as onCreateView passes.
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

            // Spare width shared out as padding on both sides of each cell: maxWidth 720 with
            // titles 180 and 240 leaves 300 over 4 sides, so 75 px each.
            int paddingWant = (maxWidth-totalWidth)/(size + size);

            View line = new View(getContext());
            line.setBackgroundColor(getResources().getColor(R.color.ht_gray));
            if(index != panelList.size()) {
                commandPanel.addView(line);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) line.getLayoutParams();
                params.setMargins(2, 0, 15, 0);
                params.height = 1;
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                line.setLayoutParams(params);
            }

            boolean isRight = false;
            boolean isLeft = true;
            for (int i = 0; i < commandList.size(); i++) {
                // The last cell is flagged so it takes the remaining row width.
                if(i == commandList.size() - 1){
                    isRight = true;
                }
                final HtRobotCommand command = commandList.get(i);
                createTextView(command, paddingWant, ll,isRight,isLeft);
                // Only the first cell counts as left, so later cells get a vertical divider before
                // them.
                isLeft = false;
            }
        }
    }

    // 将命令条排到行
    private ArrayList<ArrayList<HtRobotCommand>> lineNum(ArrayList<HtRobotCommand> commands, int maxWidth, int padding) {
        // Greedy wrap: a new row starts when the next command's width plus 2 x padding would
        // overflow. An oversized command still takes a row alone.
        int nowLineWidth = 0;
        ArrayList<ArrayList<HtRobotCommand>> panel = new ArrayList<>(); // 表示各行命令的数
        ArrayList<HtRobotCommand> commandLine = new ArrayList<>(); // 保存一行的命令
        // Iterates widths, not commands, relying on the two lists having the same length and
        // order.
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
        // Glyph bounds width plus 24 px, so a title drawn 80 px wide counts as 104.
        Rect bounds = new Rect();
        TextPaint paint = measureTv.getPaint();
        paint.getTextBounds(word, 0, word.length(), bounds);
        return bounds.width() + 24;

    }
    // 创建命令
    private void createTextView(final HtRobotCommand command, int padding, LinearLayout ll, boolean isRight,boolean isLeft) {
        // A 2 px divider goes before each cell except the row's first.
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

        // Only the row's last cell uses MATCH_PARENT, filling what the WRAP_CONTENT cells leave.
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

                EMMessage message = MessageHelper.getInstance()
                        .createCommandMessage(command.id, command.destination_code, command.destination_type, command.title);
                // 切换机器人 菜单导航
                IMRobotActivity imRobotActivity = (IMRobotActivity) getActivity();
                // Destination type "-99" sends nothing and shows all locations with needShowPanel
                // cleared; the message built above is used only in the other branch.
                if(command.destination_type.equals("-99")){
                    imRobotActivity.needShowPanel = false;
                    imRobotActivity.showAllLocation();
                }else{
                    imRobotActivity.sendCommandMessage(message,command);
                    // Level -1 stores the title as the static city name; levels 0 and 1 store the
                    // alias, or 分类 when it is empty, under the first- or second-menu key; any
                    // other level stores nothing, and all levels but -1 end by calling hiddenMenu.
                    if (imRobotActivity.robotFragmentLevel==-1) {
                        IMRobotActivity.cityName = command.title;
                        imRobotActivity.all_project_tv.setText(command.title);
                    }else {

                        if (imRobotActivity.robotFragmentLevel==0){

                            if (StringUtil.isEmpty(command.alias)) {
                                DataProvider.getInstance().put("first_menu_tv", "分类");
                            }else{
                                DataProvider.getInstance().put("first_menu_tv", command.alias);
                            }
                        }else if (imRobotActivity.robotFragmentLevel==1){
                            if (StringUtil.isEmpty(command.alias)) {
                                DataProvider.getInstance().put("second_menu_tv", "分类");
                            }else{
                                DataProvider.getInstance().put("second_menu_tv", command.alias);
                            }

                        }
                        imRobotActivity.hiddenMenu();
                    }
                }
            }
        });
    }

}
