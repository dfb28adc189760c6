package ini.dcm.mediaplayer.ibis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps a sliding window of samples whose weights sum to at most maxWeight, trimming the oldest
 * first.
 */
public class WeightedPercentile<T> {

  private static class Sample<V> {
    public int weight;
    public float value;
    public int index;
    public V data;
  }

  /** Used to sort samples in ascending order of index. */
  private static final Comparator<Sample> BY_INDEX =
      new Comparator<Sample>() {
        @Override
        public int compare(Sample a, Sample b) {
          return a.index - b.index;
        }
      };

  /** Used to sort samples in ascending order of value. */
  private static final Comparator<Sample> BY_VALUE =
      new Comparator<Sample>() {
        @Override
        public int compare(Sample a, Sample b) {
          float aValue = a.value;
          float bValue = b.value;
          return aValue < bValue ? -1 : (bValue < aValue ? 1 : 0);
        }
      };

  private final int maxWeight;

  private final Sample<T>[] recycledSamples;
  private final ArrayList<Sample<T>> samples;

  private int nextIndex;
  private int weightSum;
  /**
   * Sort mode is -1 when unsorted, 0 by value and 1 by index. The list is re-sorted only when the
   * mode changes.
   */
  private int sortMode;
  private int recycledCount;

  /** Creates a new weighted percentile calculator with the given maximum weight. */
  public WeightedPercentile(int maxWeight) {
    this.maxWeight = maxWeight;
    // Maximum number of sample objects to recycle.
    int maxRecycledSamples = 5;
    recycledSamples = new Sample[maxRecycledSamples];
    samples = new ArrayList<>();
    sortMode = -1;
  }

  private void sortByValue() {
    if (sortMode != 0) {
      Collections.sort(samples, BY_VALUE);
      sortMode = 0;
    }
  }

  /**
   * Adds a sample.
   *
   * @param weight The weight of the sample.
   * @param value The value of the sample.
   * @param data Custom data associated with the sample.
   */
  public void addSample(int weight, float value, T data) {
    // Trimming below treats samples.get(0) as the oldest sample, so the list must be in index
    // order first.
    sortByIndex();
    Sample<T> sample = recycledCount > 0 ? recycledSamples[--recycledCount] : new Sample<>();
    sample.index = nextIndex++;
    sample.weight = weight;
    sample.value = value;
    sample.data = data;
    samples.add(sample);
    weightSum += weight;
    // For example, with maxWeight 10, samples of weight 4 and 4, and a new 5, the sum is 13 and
    // the excess 3. The first sample's weight of 4 exceeds 3, so it is cut to 1 and the sum
    // becomes 10.
    while (weightSum > maxWeight) {
      int excessWeight = weightSum - maxWeight;
      Sample<T> firstSample = samples.get(0);
      if (firstSample.weight <= excessWeight) {
        weightSum -= firstSample.weight;
        samples.remove(0);
        // Pool capacity matches the recycledSamples length; extra removed samples are left for
        // garbage collection.
        if (recycledCount < 5) {
          recycledSamples[recycledCount++] = firstSample;
        }
      } else {
        // TODO: Consider asserting that firstSample.weight - excessWeight is positive.
        firstSample.weight -= excessWeight;
        weightSum -= excessWeight;
      }
    }
  }

  /** Returns the data for the samples, from oldest to newest. */
  public List<T> getValues() {
    sortByIndex();
    ArrayList<T> values = new ArrayList<>(samples.size());
    for (Sample<T> sample : samples) {
      values.add(sample.data);
    }
    return values;
  }

  /**
   * Returns the requested percentile among values provided by {@link #addSample(int, float, T)}, or
   * {@link Float#NaN} if no values have been provided. For example, passing 0.5 for the {@code p50}
   * will cause the median to be returned.
   *
   * @param percentile A value in the range [0.0, 1.0].
   * @return The requested percentile among values provided by {@link #addSample(int, float, T)}, or
   *     {@link Float#NaN} if no values have been provided.
   */
  public float getPercentile(float percentile) {
    sortByValue();
    // For example, weights 1, 2, 1 with values 10, 20, 30 give a sum of 4. At p 0.5 the fraction
    // is 2, the cumulative weights are 1 then 3, and 20 is returned.
    float fraction = percentile * weightSum;
    int weightSoFar = 0;
    for (int i = 0; i < samples.size(); i++) {
      Sample sample = samples.get(i);
      weightSoFar += sample.weight;
      if (weightSoFar >= fraction) {
        return sample.value;
      }
    }
    // Reached when there are no samples, giving NaN, or when the percentile exceeds 1.0, giving
    // the largest value.
    return samples.isEmpty() ? Float.NaN : samples.get(samples.size() - 1).value;
  }

  private void sortByIndex() {
    if (sortMode != 1) {
      Collections.sort(samples, BY_INDEX);
      sortMode = 1;
    }
  }
}
