package com.splunk.mr.input;

import java.util.Random;

/**
 * Passes on only a sample of the objects: each is dropped with probability 1 - rate.
 */
public class SampledAcceptor<E> implements ObjectAcceptor<E> {

    private ObjectAcceptor<E> _acceptor;
    /**
     * At 1 or above everything passes; at 0 nearly everything is dropped, since nextFloat can
     * return 0.0, which is not above 0.
     */
    private float _splitSampleRate = 1.0f;
    /**
     * Unseeded, so the same input gives a different sample on each run.
     */
    private Random _rnd = new Random();

    public SampledAcceptor(ObjectAcceptor<E> acceptor, float rate) {
        _acceptor = acceptor;
        _splitSampleRate = rate;
    }

    @Override
    public <T extends E> boolean accept(T vixSplit) {
        // With a sample rate below 1, each split is dropped with probability 1 minus the rate;
        // dropping returns true so enumeration continues.
        if (_splitSampleRate < 1.0f && _rnd.nextFloat() > _splitSampleRate)
            return true;
        return _acceptor.accept(vixSplit);
    }
}
