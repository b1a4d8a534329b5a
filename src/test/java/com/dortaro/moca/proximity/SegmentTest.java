/*
 * Checks that segments built from JSON queries accept or reject the current instance and logged-in
 * user properties, including nested arithmetic operands and a parse error for an unknown operator.
 * Each test initializes the SDK with a default config and shuts it down afterwards.
 */
package com.dortaro.moca.proximity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.proximity.eval.Evaluator;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SegmentTest {

    private Instance instance;

    @Before
    public void setUp() {
        MOCA.initializeSDK(RuntimeEnvironment.getApplication(), MOCAConfig.getDefault("key", "secret"));
        // The cast to Instance is what allows setProperty and login to be called on it directly.
        instance = (Instance) MOCA.getInstance();
    }

    @After
    public void tearDown() {
        MOCA.shutdown();
    }

    /**
     * Wraps a query in the minimum segment JSON that fromJson is given here: an id, a creation
     * time and a config holding a name and the query.
     */
    private static Segment segment(String query) throws Exception {
        return Segment.fromJson(new JSONObject().put("segmentId", "s1").put("createdAt", 1L)
                .put("config", new JSONObject().put("name", "segment").put("query", query)));
    }

    @Test
    public void queriesOverInstanceAndUserAcceptOrRejectTheContext() throws Exception {
        // Reads as age at least 18 AND (user tier "gold" OR os "none"), so age 30 with tier gold
        // passes and age 12 fails the first clause.
        Segment adultsOrGold = segment("{\"$all\":[{\"age\":{\"gte\":18}},"
                + "{\"$any\":[{\"user.tier\":\"gold\"},{\"os\":\"none\"}]}]}");
        instance.setProperty("age", 30);
        // Properties set on the object returned by login are matched through the "user." prefix.
        instance.login("u1").setProperty("tier", "gold");
        assertTrue(adultsOrGold.evaluate(Evaluator.instance()));

        instance.setProperty("age", 12);
        assertFalse(adultsOrGold.evaluate(Evaluator.instance()));

        // With age 12 and tier gold, both "lt 18" and "ne silver" hold.
        assertTrue(segment("{\"$all\":[{\"age\":{\"lt\":18}},{\"user.tier\":{\"ne\":\"silver\"}}]}")
                .evaluate(Evaluator.instance()));

        // (5 * 4 + 9 / 4) - 12.0 / 3 = 18.0
        Segment overEighteen = segment("{\"$all\":[{\"age\":{\"gt\":{\"Subtract\":"
                + "[{\"Add\":[{\"Multiply\":[5,4]},{\"Divide\":[9,4]}]},{\"Divide\":[12.0,3]}]}}}]}");
        // Age 12 is not greater than the computed 18.0; age 19 is.
        assertFalse(overEighteen.evaluate(Evaluator.instance()));
        instance.setProperty("age", 19);
        assertTrue(overEighteen.evaluate(Evaluator.instance()));
        // A bare value is an equality match, so 19.5 does not match age 19.
        assertFalse(segment("{\"$all\":[{\"age\":19.5}]}").evaluate(Evaluator.instance()));
    }

    @Test
    public void unknownArithmeticOperatorIsAParseError() throws Exception {
        try {
            // The operator is "Add" without a dollar sign; "$add" must make fromJson throw
            // JSONException, and reaching fail means it parsed.
            segment("{\"$all\":[{\"age\":{\"gt\":{\"$add\":[1,2]}}}]}");
            fail();
        } catch (JSONException expected) {
        }
    }
}
