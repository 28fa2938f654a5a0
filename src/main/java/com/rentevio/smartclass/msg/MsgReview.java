/*
 * Review message marking students, by id, with a praise (0) or criticism (1) category plus the
 * chosen option's tag, index and score; every field is set directly.
 */
package com.rentevio.smartclass.msg;

import com.comm.net.msg.Message2;

public class MsgReview extends Message2 {
    /**
     * 表扬
     */
    public static final int CATEGORY_PRAISE = 0;
    /**
     * 批评
     */
    public static final int CATEGORY_CRITICISM = 1;
    /**
     * 评价类别
     */
    public int category;
    /**
     * 选项内容
     */
    public String optionTag;
    /**
     * 选项序号
     */
    public int optionIndex;
    /**
     * 分数
     */
    public int optionScore;
    /**
     * 被评学生id
     */
    public String[] studentIds;

    public MsgReview() {
    }
}
