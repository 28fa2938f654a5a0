package com.rentevio.smartclass.student.handler;

/**
 * Opens and closes the vote screen (MsgVote).
 */
public class VoteHandler extends FeatureModule {
}
