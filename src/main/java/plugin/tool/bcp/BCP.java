package plugin.tool.bcp;

import com.phm.core.CircularArray;
import com.phm.core.MState;

/**
 * Implements Bayesian Change Point algorithm to control false alarm and missed
 * alarm rates while processing a series of independent decisions of a Bayesian Estimator.
 */
public class BCP {

	/** The default posterior change limit. */
	public static final double DEFAULT_PCL = 0.95;
	/** The default prior probability of state 0. */
	public static final double DEFAULT_PH0 = 0.5;
	/** The default probability of normal false alarm. */
	public static final double DEFAULT_FA_PROB = 0.001;
	/** The default probability of abnormal missed alarm. */
	public static final double DEFAULT_MA_PROB = 0.01;
	/** The default probability of false alarm if previous decision was abnormal. */
	public static final double DEFAULT_FA_PROB_A2N = 0.001;
	/** The default probability of missed alarm if previous decision was abnormal. */
	public static final double DEFAULT_MA_PROB_A2N = 0.6;
	/** The minimum length of the series of decisions to be processed. */
	public static final int MIN_SERIES_LEN = 1;
	/** The maximum length of the series of decisions to be processed. */
	public static final int MAX_SERIES_LEN = 1000;
	/** The default length of the series of decisions to be processed. */
	public static final int DEFAULT_SERIES_LEN = 10;

	/** The posterior change limit parameter. */
	private double pcl = DEFAULT_PCL;
	/** The probability of occurrence of State 0 in its operation phase. */
	private double ph0 = DEFAULT_PH0;
	/** The probability of occurrence of False Alarm on State 1. */
	private double faProb = DEFAULT_FA_PROB;
	/** The probability of occurrence of Miss Alarm on State 0. */
	private double maProb = DEFAULT_MA_PROB;
	/** The probability of occurrence of False Alarm on State 0 if previous decision was State 1. */
	private double faProbAbn = DEFAULT_FA_PROB_A2N;
	/** The probability of occurrence of Miss Alarm on State 0 if previous decision was State 1. */
	private double maProbAbn = DEFAULT_MA_PROB_A2N;
	/** The series of last decisions being considered. */
	private CircularArray decSeries = new CircularArray(DEFAULT_SERIES_LEN);

	/** The number of decisions for State 0 in the current series of decisions being considered. */
	transient private int currNumNorms = 0;
	/** The number of decisions for State 1 in the current series of decisions being considered. */
	transient private int currNumAbnorms = 0;
	/** The last decision taken. */
	transient private MState.State lastDec = MState.State.UNDECIDED;
	/** The last previous decision made before last decision. */
	transient private MState.State prevDec = MState.State.UNDECIDED;
	/** The probability of Change Point for current minor data frame, Hj. */
	transient private double CP_Hj;

	/**
	 * Set the Posterior Change Limit parameter for State 1.
	 *
	 * @param pclIn the Posterior Change Limit parameter
	 */
	public void setPCL(double pclIn) {
		// Only the open interval (0, 1) is accepted. An out-of-range value is dropped silently and
		// the previous limit stays, unlike setSeriesLen, which throws.
		if ((pclIn <= 0.0) || (pclIn >= 1.0)) {
			// Ignore changes.
			return;
		}

		pcl = pclIn;
	}

	/**
	 * Obtain the Posterior Change Limit parameter for State 1.
	 *
	 * @return the Posterior Change Limit parameter
	 */
	public double getPCL() {
		return pcl;
	}

	/**
	 * Set the prior probability of State 0.
	 *
	 * @param ph0In the prior probability of State 0
	 */
	public void setPH0(double ph0In) {
		// Keeping ph0 strictly inside (0, 1) keeps getP_odds finite and never NaN.
		if ((ph0In <= 0.0) || (ph0In >= 1.0)) {
			// Ignore changes.
			return;
		}

		ph0 = ph0In;
	}

	/**
	 * Obtain the prior probability of State 0.
	 *
	 * @return the prior probability of State 0
	 */
	public double getPH0() {
		return ph0;
	}

	/**
	 * Set the probability of occurrence of False Alarm on State 1.
	 *
	 * @param faProbIn the probability of occurrence of False Alarm on State 1
	 */
	public void setFAProb(double faProbIn) {
		// Both alarm probabilities stay strictly inside (0, 1), so the likelihood ratios never
		// divide by zero.
		if ((faProbIn <= 0.0) || (faProbIn >= 1.0)) {
			// Ignore changes.
			return;
		}

		faProb = faProbIn;
	}

	/**
	 * Obtain the probability of occurrence of False Alarm on State 1.
	 *
	 * @return the probability of occurrence of False Alarm on State 1
	 */
	public double getFAProb() {
		return faProb;
	}

	/**
	 * Set the probability of occurrence of Missed Alarm on State 0.
	 *
	 * @param maProbIn the probability of occurrence of Missed Alarm on State 0
	 */
	public void setMAProb(double maProbIn) {
		if ((maProbIn <= 0.0) || (maProbIn >= 1.0)) {
			// Ignore changes.
			return;
		}

		maProb = maProbIn;
	}

	/**
	 * Obtain the probability of occurrence of Missed Alarm on State 0.
	 *
	 * @return the probability of occurrence of Missed Alarm on State 0
	 */
	public double getMAProb() {
		return maProb;
	}

	/**
	 * Set the series of previous decisions to be considered.
	 *
	 * @param decSeriesIn the series of succeeding decisions to be processed
	 */
	public void setDecSeries(CircularArray decSeriesIn) {
		decSeries = decSeriesIn;
	}

	/**
	 * Obtain the series of previous decisions being considered.
	 *
	 * @return the series of decisions being processed
	 */
	public CircularArray getDecSeries() {
		return decSeries;
	}

	/**
	 * Set the length of the series of succeeding decisions to be processed.
	 *
	 * @param sLen the length of the series of succeeding decisions
	 */
	public void setSeriesLen(int sLen) {
		// Out-of-range lengths throw instead of being ignored like the probability setters.
		if (sLen < MIN_SERIES_LEN) {
			throw new IllegalArgumentException(
				"Series length must be at least " + MIN_SERIES_LEN);
		}
		if (sLen > MAX_SERIES_LEN) {
			throw new IllegalArgumentException(
				"Series length must be at most " + MAX_SERIES_LEN);
		}

		// Previously stored decisions are discarded, and their counts with them.
		decSeries = new CircularArray(sLen);
		currNumAbnorms = 0;
		currNumNorms = 0;
	}

	/**
	 * Obtain (1-P(ph0))/P(ph0), the complement of the prior probability of
	 * State 0 on the order of the prior probability of State 0.
	 *
	 * @return the odds for prior probability of State 0
	 */
	public double getP_odds() {
		if ((ph0 <= 0.0) || (ph0 >= 1.0)) {
			return Double.NaN;
		}

		// With the default ph0 of 0.5 the odds are 1, so the prior alone neither favours nor
		// opposes a change.
		return (1 - ph0) / ph0;
	}

	/**
	 * Compute L(State=1):=P(NORMAL_Output|Hj where State = 1),
	 * the likelihood of having seen a NORMAL Output for state=1.
	 * The likelihood is computed as the Missed Alarm probability
	 * divided by the complement of the False Alarm probability.
	 *
	 * @return L(State=1)
	 */
	public double getL_normal() {
		if ((faProb <= 0.0) || (faProb >= 1.0) || (maProb <= 0.0) || (maProb >= 1.0)) {
			return Double.NaN;
		}

		// This factor is applied once per NORMAL decision in the window. The defaults give 0.01 /
		// 0.999 ≈ 0.01.
		return maProb / (1 - faProb);
	}

        /**
	 * Compute the likelihood of having seen a NORMAL Output when the
	 * previous decision was abnormal.
	 * The likelihood is computed as the Missed Alarm probability divided by
	 * the complement of the False Alarm probability used after an abnormal decision.
	 *
	 * @return the likelihood of a NORMAL Output after an abnormal decision
         */
	public double getL_normal2() {
		if ((faProbAbn <= 0.0) || (faProbAbn >= 1.0) || (maProbAbn <= 0.0) || (maProbAbn >= 1.0)) {
			return Double.NaN;
		}

		// Used only when the previous filtered decision was ABNORMAL. The defaults give 0.6 /
		// 0.999 ≈ 0.6, so NORMAL inputs pull the posterior down far less than with getL_normal.
		return maProbAbn / (1 - faProbAbn);
	}
	/**
	 * Compute L(State=0):=P(Alarm|Hj where State = 0),
	 * the likelihood of having seen an Alarm for state=0.
	 * The likelihood is computed as the complement of the Missed Alarm
	 * probability divided by the False Alarm probability.
	 *
	 * @return L(State=0)
	 */
	public double getL_abnormal() {
		if ((faProb <= 0.0) || (faProb >= 1.0) || (maProb <= 0.0) || (maProb >= 1.0)) {
			return Double.NaN;
		}

		// This factor is applied once per ABNORMAL decision in the window. The defaults give 0.99
		// / 0.001 = 990.
		return (1 - maProb) / faProb;
	}

        /**
	 * Compute the likelihood of having seen an Alarm when the
	 * previous decision was abnormal.
	 * The likelihood is computed as the complement of the Missed Alarm probability
	 * divided by the False Alarm probability used after an abnormal decision.
	 *
	 * @return the likelihood of an Alarm after an abnormal decision
	 */
	public double getL_abnormal2() {
		if ((faProbAbn <= 0.0) || (faProbAbn >= 1.0) || (maProbAbn <= 0.0) || (maProbAbn >= 1.0)) {
			return Double.NaN;
		}

		// Used after an ABNORMAL decision. The defaults give 0.4 / 0.001 = 400.
		return (1 - maProbAbn) / faProbAbn;
	}

	/**
	 * Obtain the probability of Change based on the next minor data frame, Hj.
	 *
	 * @return the probability of Change Hj
	 */
	public double getCP_Hj() {
		return CP_Hj;
	}

	/**
	 * Filter changes in the series of consecutive independent decisions
	 * to minimize the False Alarm and Miss Alarm rates.
	 *
	 * @param input the current decision
	 *
	 * @return the latest filtered state
	 */
	public MState.State filter(MState.State input) {
		// UNDECIDED inputs leave the window, the counts and prevDec untouched.
		if (input == MState.State.UNDECIDED) {
			// Ignore input.
			return lastDec;
		}
		else {
			// Only NORMAL and ABNORMAL decisions are accepted.
			if ((input != MState.State.NORMAL) && (input != MState.State.ABNORMAL)) {
				throw new IllegalArgumentException("Invalid decision filter input");
			}
		}

		// When the window is full, the next addElement overwrites slot 0. Its decision is taken
		// off the counts first so they keep matching the window contents.
		if (decSeries.getNumElements() == decSeries.getNumSlots()) {
			// Obtain element about to be replaced.
			MState.State val = (MState.State) decSeries.getElement(0);
			if (val == MState.State.ABNORMAL) {
				currNumAbnorms--;
			}
			else {
				currNumNorms--;
			}
		}

		// Add new element.
		decSeries.addElement(input);

		// Update counts.
		MState.State val = (MState.State) decSeries.getElement(decSeries.getNumElements() - 1);
		if (val == MState.State.ABNORMAL) {
			currNumAbnorms++;
		}
		else {
			currNumNorms++;
		}

		// No posterior is computed until the window is full, so lastDec stays UNDECIDED for the
		// first numSlots - 1 accepted inputs after construction or reset.
		if (decSeries.getNumElements() == decSeries.getNumSlots()) {
			// Update Bayesian framework with complete series.
                        if (prevDec == MState.State.ABNORMAL){
                            // 1 / (1 + 1 / X) equals X / (1 + X), where X is the posterior odds.
                            // After an ABNORMAL output with defaults and a window of 10, 1
                            // ABNORMAL gives X = 400 * 0.6^9 ≈ 4.1 and CP_Hj ≈ 0.80 (NORMAL). 2
                            // ABNORMAL give X ≈ 2700 and CP_Hj ≈ 0.9996, so ABNORMAL is kept.
                            CP_Hj = 1 /
				(1 + 1 /
				(getP_odds() * Math.pow(getL_normal2(), currNumNorms) *
                                 Math.pow(getL_abnormal2(), currNumAbnorms)));
                        }
                        else{
                            // With defaults and a window of 10, 4 ABNORMAL decisions give X =
                            // 990^4 * 0.01^6 ≈ 0.97 and CP_Hj ≈ 0.49 (NORMAL). 5 give X ≈ 95000
                            // and CP_Hj ≈ 0.99999 (ABNORMAL). For long windows the product can
                            // overflow to Infinity (CP_Hj 1) or underflow to 0 (CP_Hj 0).
                            CP_Hj = 1 /
				(1 + 1 /
				(getP_odds() * Math.pow(getL_normal(), currNumNorms) * 
				 Math.pow(getL_abnormal(), currNumAbnorms)));
                        }

			// Check changes.
			if (CP_Hj >= pcl) {
				lastDec = MState.State.ABNORMAL;
			}
			else {
				lastDec = MState.State.NORMAL;
			}
		}
                // prevDec picks the likelihood set for the next full-window evaluation, so an
                // ABNORMAL output makes ABNORMAL easier to keep.
                prevDec = lastDec;
		return lastDec;
	}

	/**
	 * Obtain the latest decision made by series filter.
	 * 
	 * @return the latest decision made by series filter
	 */
	public MState.State getLastDec() {
		return lastDec;
	}

	/**
	 * Reset series filter.
	 */
	public void reset() {
		// Reset state.
		decSeries.removeAllElements();
		currNumAbnorms = 0;
		currNumNorms = 0;
		lastDec = MState.State.UNDECIDED;
		prevDec = MState.State.UNDECIDED;

		// Initialize CP_Hj.
		double P_odds = getP_odds();
		if (!Double.isNaN(P_odds)) {
			// odds / (odds + 1) reduces to 1 - ph0, e.g. 0.5 with the default prior. If the odds
			// are NaN, CP_Hj keeps its previous value.
			CP_Hj = P_odds / (P_odds + 1);
		}
	}
}
