/*
 * Drives the account calls against a fresh CoinServer. Login stores a token and a uid that later
 * requests carry, rewards raise the coin balance, and withdrawals and behaviour rewards spend or
 * credit that balance. Every call is asynchronous, so each one hands a Result to the SDK and
 * blocks in await until a callback sets done. Steps inside a test must run in order, because each
 * depends on the balance the previous one left.
 */
package com.lorsalin.coin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import model.ApplyResult;
import model.RewardResult;
import model.UserInfo;
import model.WithdrawalInfo;
import model.WithdrawalRecord;

public class AccountTest extends SdkTestCase {

    @Test
    public void loginStoresTheTokenThatLaterRequestsCarry() {
        // The server answers this code with uid 1000 and a non-empty token, and the SDK keeps both
        // for later calls.
        login("code-1");
        assertFalse(sdk.getAccessToken().isEmpty());
        assertEquals(1000L, sdk.getUid());

        Result<UserInfo> user = new Result<>();
        sdk.fetchUserInfo(user);
        // fetchUserInfo succeeds only while the token is stored, and a new login starts at 0
        // coins.
        assertEquals(1000L, await(user).value.uid);
        assertEquals(0L, user.value.coin);

        // clearLoginInfo resets the token to an empty string and the uid to 0, not to null.
        sdk.clearLoginInfo();
        assertEquals("", sdk.getAccessToken());
        assertEquals(0L, sdk.getUid());
        // A fresh Result is needed because done is never reset; reusing user would let await
        // return at once with the old value.
        user = new Result<>();
        sdk.fetchUserInfo(user);
        assertEquals("401", await(user).error.code);
    }

    @Test
    public void anEmptyCodeGivesTheServersErrorAndStoresNothing() {
        // An empty code still reaches the server, which replies with code 400, and login leaves
        // the token empty.
        Result<Object> result = login("");
        assertEquals("400", result.error.code);
        assertEquals("", sdk.getAccessToken());
    }

    @Test
    public void withdrawalsTakeCoinsAndAreListedNewestFirst() {
        login("code-1");
        // Crediting 600 coins first gives the withdrawals something to spend: w5 costs 500 and w1
        // costs 100.
        assertEquals(600L, await(reportReward(600)).value.coin);

        Result<WithdrawalInfo> info = new Result<>();
        sdk.fetchWithdrawalInfo(info);
        assertEquals(600L, await(info).value.coin);
        // Map.equals compares entries only, so the LinkedHashMap matches whatever order the codes
        // arrived in.
        assertEquals(Map.of("w1", 100L, "w5", 500L), info.value.items);

        Result<Boolean> first = new Result<>();
        sdk.submitWithdrawal("w5", 1, first);
        assertTrue(await(first).value);
        Result<Boolean> tooMany = new Result<>();
        // After w5 the balance is 600 - 500 = 100, which is below w5's 500, so the second attempt
        // fails with code 402.
        sdk.submitWithdrawal("w5", 1, tooMany);
        assertEquals("402", await(tooMany).error.code);
        Result<Boolean> second = new Result<>();
        // w1 costs 100, exactly the 100 that is left, so it succeeds and empties the balance.
        sdk.submitWithdrawal("w1", 2, second);
        assertTrue(await(second).value);

        Result<List<WithdrawalRecord>> records = new Result<>();
        sdk.fetchWithdrawalRecords(records);
        List<WithdrawalRecord> list = await(records).value;
        // Newest first: the w1 withdrawal on channel 2 comes before the earlier w5 one. The failed
        // attempt left no record, so there are two entries.
        assertEquals(2, list.size());
        assertEquals(100L, list.get(0).amount);
        assertEquals(2, list.get(0).channel);
        assertEquals(500L, list.get(1).amount);
        assertNull(records.error);
    }

    @Test
    public void applyingWithoutAnAmountTakesTheWholeBalance() {
        login("code-1");
        await(reportReward(250));
        Result<ApplyResult> all = new Result<>();
        // A null amount asks for the whole balance, so 250 is taken and 0 is left.
        sdk.applyWithdrawal(null, 1, all);
        assertEquals(250L, await(all).value.amount);
        assertEquals(0L, all.value.coin);

        Result<ApplyResult> more = new Result<>();
        // With the balance now 0, asking for even 1 coin fails with code 402.
        sdk.applyWithdrawal(1L, 1, more);
        assertEquals("402", await(more).error.code);
    }

    @Test
    public void aBehaviourRewardPaysOncePerId() {
        login("code-1");
        Result<RewardResult> first = new Result<>();
        sdk.fetchBehaviorReward("task-1", first);
        // The first report of task-1 pays 10 coins.
        assertEquals(10L, await(first).value.reward);
        Result<RewardResult> again = new Result<>();
        sdk.fetchBehaviorReward("task-1", again);
        // A repeated id still succeeds but pays 0, and the balance stays at the 10 from the first
        // report.
        assertEquals(0L, await(again).value.reward);
        assertEquals(10L, again.value.coin);
    }
}
