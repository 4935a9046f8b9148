package com.beltavex.expandablepanel;

public final class R {
    public static final class attr {
        public static final int animableViewId = 2130772101;
        public static final int autoAnimateOnClick = 2130772102;
        public static final int beginExpanded = 2130772098;
        public static final int bounceCount = 2130772099;
        public static final int completeExpandAnimationSpeed = 2130772096;
        public static final int completeShrinkAnimationSpeed = 2130772097;
        public static final int completionPercent = 2130772095;
        public static final int invertBehavior = 2130772100;
    }

    public static final class string {
        public static final int app_name = 2131100482;
        public static final int tag = 2131100494;
        public static final int view_already_expanded = 2131100498;
        public static final int view_already_shrunk = 2131100499;
        public static final int wrong_number_children_error = 2131100500;
    }

    public static final class styleable {
        public static final int[] ExpandablePanelView = {2130772095, 2130772096, 2130772097, 2130772098, 2130772099, 2130772100, 2130772101, 2130772102};
        public static final int ExpandablePanelView_animableViewId = 6;
        public static final int ExpandablePanelView_autoAnimateOnClick = 7;
        public static final int ExpandablePanelView_beginExpanded = 3;
        public static final int ExpandablePanelView_bounceCount = 4;
        public static final int ExpandablePanelView_completeExpandAnimationSpeed = 1;
        public static final int ExpandablePanelView_completeShrinkAnimationSpeed = 2;
        public static final int ExpandablePanelView_completionPercent = 0;
        public static final int ExpandablePanelView_invertBehavior = 5;
    }
}
