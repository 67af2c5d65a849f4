/*
 * Computes discrete Fourier transforms over Complex values and float arrays. There is a direct
 * O(n²) sum in 1D and 2D, an in-place FFT that takes a radix-2 path for power-of-two lengths and a
 * Bluestein chirp path otherwise, and a fixed 512 x 512 2D transform handed to a RenderScript
 * kernel. fft splits z into real and imaginary arrays and passes them to transform, which
 * dispatches. Bluestein calls back into transform through circularConvolve with a power-of-two
 * buffer, so that inner call takes the radix-2 path. fft and circularConvolve get their inverse by
 * swapping the real and imaginary arrays, then dividing by the length.
 */
package jp.lorrevan.wajin.gizmorph.complex;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import jp.lorrevan.wajin.gizmorph.FftScript;
import jp.lorrevan.wajin.gizmorph.application.GizmorphApplication;

public class FourierTransform
{
	/**
	 * 離散フーリエ変換
	 * 2の冪乗でない要素サイズの配列でもフーリエ変換を行う
	 */
	public static void dft(Complex[] z, Direction directionFlag)
	{
        int n = z.length;

        // Results go to a separate buffer because every output j reads all n inputs, so writing
        // into z early would corrupt later sums.
        Complex[] v = new Complex[n];

        for(int j = 0; j < n; j++)
        {
            float wReal = 0.0f;
            float wImag = 0.0f;

            // Base angle for output j; term t uses arg*t = 2πjt/n, so for n = 4, j = 1, t = 2 the
            // angle is π.
            float arg = (float) (Math.PI * 2 * j / n);

            for(int t  = 0; t < n; t++)
            {
                float zReal = z[t].real;
                float zImag = z[t].imag;
                float cosValue = (float) Math.cos(arg * t);
                float sinValue = (float) Math.sin(arg * t);

                if(directionFlag == Direction.Backward) sinValue *= -1;

                // Accumulates z[t] times (cos − i·sin), the forward kernel; with the Backward sign
                // flip above it becomes (cos + i·sin).
                wReal  +=  zReal * cosValue + zImag * sinValue;
                wImag  +=  zImag * cosValue - zReal * sinValue;
                
            }
            v[j] = new Complex(wReal, wImag);
        }
        
        // Only the backward pass divides by n, so forward then backward returns the input. Results
        // are written into the existing Complex objects' fields.
        if(directionFlag == Direction.Backward)
        	for(int i = 0; i < v.length; i++){
                z[i].real = v[i].real / n;
              	z[i].imag = v[i].imag / n;
        	}
        else
        	for(int i = 0; i < v.length; i++){
        		z[i].real = v[i].real;
                z[i].imag = v[i].imag;
            }
	}
	
	/**
	 * 離散フーリエ変換
	 * 2の冪乗でない要素サイズの配列でもフーリエ変換を行う
	 */
	public static void dft2d(Complex[][] z, Direction directionFlag)
	{
        // Transforms each row, then each column; assumes every row has z[0].length entries.
        int n = z.length;

        Complex[] v = new Complex[z[0].length];

        for(int m = 0; m < n; m++)
        {
        	// v holds the row's own Complex objects and dft mutates them in place, so the copy
        	// back just restores the same references.
        	for(int n2 = 0; n2 < v.length; n2++)
        		v[n2] = z[m][n2];
        	dft(v, directionFlag);
        	for(int n2 = 0; n2 < v.length; n2++)
        		z[m][n2] = v[n2];
        }
        
        Complex[] u = new Complex[n];
        // Column pass: m runs over the row length, gathering column m of n entries into u.
        for(int m = 0; m < v.length; m++)
        {
        	for(int n2 = 0; n2 < n; n2++)
        		u[n2] = z[n2][m];
        	dft(u, directionFlag);
        	for(int n2 = 0; n2 < n; n2++)
        		z[n2][m] = u[n2];
        }
	}
	
	/**
	 * 高速フーリエ変換（バタフライ演算）
	 */
	public static void fft(Complex[] z, Direction directionFlag)
	{
        // The split arrays are transformed in place and then wrapped into new Complex objects, so
        // z's slots are replaced rather than mutated.
        float[] real = Complex.realParts(z);
        float[] imag = Complex.imagParts(z);
        
        // For Backward the arrays are passed swapped. The routine writes back into the same
        // swapped arrays, so real and imag end up holding the unscaled inverse until the division
        // below.
        if(directionFlag == Direction.Forward)
        	transform(real, imag);
        else
        	transform(imag, real);
        
        if(directionFlag == Direction.Forward)
	        for(int i = 0; i < real.length; i++)
	        	z[i] = new Complex(real[i], imag[i]);
        else
        {
        	int n = real.length;
	        for(int i = 0; i < n; i++)
	        	z[i] = new Complex(real[i] / n, imag[i] / n);
        }
	}
	
	/**
	 * 高速フーリエ変換（バタフライ演算）
	 * 格子サイズは 512 x 512 固定で処理する
	 */
	public static void fft2d(Complex[][] z, Direction directionFlag){
		// Each of the two passes creates its own FftScript on the application's RenderScript
		// context and destroys it afterwards.
		RenderScript rs = GizmorphApplication.getRenderScript();
		
		FftScript fftScript = new FftScript(rs);
		
		// 列
		float[] real = new float[512 * 512];
		float[] imag = new float[512 * 512];
		// Flattens the grid row-major, index = row*512 + col, so row 1, col 3 lands at 515; z must
		// be at least 512 x 512.
		int count = 0;
		for(int row = 0; row < 512; row++)
			for(int col = 0; col < 512; col++){
				real[count] = z[row][col].real;
				imag[count++] = z[row][col].imag;
			}
		// Real and imaginary planes are bound as the script's in and out allocations, and the
		// results are read back from those same allocations after the launch.
		Allocation in = Allocation.createSized(rs, Element.F32(rs), 512 * 512);
		Allocation out = Allocation.createSized(rs, Element.F32(rs), 512 * 512);
		in.copyFrom(real);
		out.copyFrom(imag);
		fftScript.setInAllocation(in);
		fftScript.setOutAllocation(out);
		
		// The launch runs over a 512-element U16 allocation filled from a fresh short array.
		Allocation inputs = Allocation.createSized(rs, Element.U16(rs), 512);
		Allocation outputs = Allocation.createTyped(rs, inputs.getType());
		short[] inArray = new short[512];
		inputs.copyFrom(inArray);
		
		if(directionFlag == Direction.Forward)
			fftScript.setForward(true);
		else
			fftScript.setForward(false);
		fftScript.setLength(512L);
		// Levels is log2 of the length: numberOfLeadingZeros(512) is 22, so 31 − 22 = 9.
		fftScript.setLevels(31 - Integer.numberOfLeadingZeros(512));
		fftScript.runForEach(inputs, outputs);
		
		short[] outArray = new short[512];
		outputs.copyTo(outArray);
		
		real = new float[512 * 512];
		imag = new float[512 * 512];
		fftScript.getInAllocation().copyTo(real);
		fftScript.getOutAllocation().copyTo(imag);
		// Allocations and the script are destroyed before the second pass creates its own.
		in.destroy();
		out.destroy();
		inputs.destroy();
		outputs.destroy();
		fftScript.destroy();
		
		count = 0;
		for(int row = 0; row < 512; row++)
			for(int col = 0; col < 512; col++)
			{
				z[row][col].real = real[count];
				z[row][col].imag = imag[count++];
			}
		
		// 行
		fftScript = new FftScript(rs);
		real = new float[512 * 512];
		imag = new float[512 * 512];
		// The second pass flattens column-major, index = col*512 + row, and the write-back below
		// uses the same order.
		count = 0;
		for(int col = 0; col < 512; col++)
			for(int row = 0; row < 512; row++)
			{
				real[count] = z[row][col].real;
				imag[count++] = z[row][col].imag;
			}
		in = Allocation.createSized(rs, Element.F32(rs), 512 * 512);
		out = Allocation.createSized(rs, Element.F32(rs), 512 * 512);
		in.copyFrom(real);
		out.copyFrom(imag);
		fftScript.setInAllocation(in);
		fftScript.setOutAllocation(out);
		inputs = Allocation.createSized(rs, Element.U16(rs), 512);
		outputs = Allocation.createTyped(rs, inputs.getType());
		inArray = new short[512];
		inputs.copyFrom(inArray);
		
		if(directionFlag == Direction.Forward)
			fftScript.setForward(true);
		else
			fftScript.setForward(false);
		fftScript.setLength(512L);
		fftScript.setLevels(31 - Integer.numberOfLeadingZeros(512));
		fftScript.runForEach(inputs, outputs);
		
		outArray = new short[512];
		outputs.copyTo(outArray);
		
		real = new float[512 * 512];
		imag = new float[512 * 512];
		fftScript.getInAllocation().copyTo(real);
		fftScript.getOutAllocation().copyTo(imag);
		in.destroy();
		out.destroy();
		inputs.destroy();
		outputs.destroy();
		fftScript.destroy();
		
		count = 0;
		for(int col = 0; col < 512; col++)
			for(int row = 0; row < 512; row++)
			{
				z[row][col].real = real[count];
				z[row][col].imag = imag[count++];
			}
	}
	
	/**
	 * 高速フーリエ変換を行う
	 * @param real 実部
	 * @param imag 虚部
	 */
	private static void transform(float[] real, float[] imag)
	{
	    int n = real.length;
	    
	    // Empty input is left unchanged. (n & (n−1)) == 0 holds for powers of two: 8 & 7 is 0,
	    // while 6 & 5 is 4, so length 6 goes to Bluestein.
	    if (n == 0) return;
	    else if ((n & (n - 1)) == 0)
	        radix2Transform(real, imag);
	    else
	        bluesteinTransform(real, imag);
	}
	
	/**
	 * 逆方向の高速フーリエ変換を行う（実部と虚部を入れ替えて変換する）
	 * @param real 実部
	 * @param imag 虚部
	 */
	private static void inverseTransform(float[] real, float[] imag)
	{
	    // Swapping the arrays gives the inverse DFT without scaling; callers divide by the length.
	    transform(imag, real);
	}
	
	/**
	 * 配列サイズが2の累乗の高速フーリエ変換を実行する（realとimag両方に1以上の配列を設定すること）
	 * @param real 実部
	 * @param imag 虚部
	 * 
	 */
	private static void radix2Transform(float[] real, float[] imag)
	{
		int n = real.length;
        // log2 of n for a power of two: n = 8 gives 31 − 28 = 3.
        int levels = 31 - Integer.numberOfLeadingZeros(n);
        
        // Trigonometric tables
        float[] cosTable = new float[n / 2];
        float[] sinTable = new float[n / 2];
        for(int i = 0; i < n / 2; i++) {
            cosTable[i] = (float)Math.cos(2 * Math.PI * i / n);
            sinTable[i] = (float)Math.sin(2 * Math.PI * i / n);
        }
        
        // Bit-reversed addressing permutation
        for(int i = 0; i < n; i++) {
            // Reverses the low levels bits of i: for n = 8, i = 1 (001) maps to 4 (100). Swapping
            // only when j > i swaps each pair once.
            int j = Integer.reverse(i) >>> (32 - levels);
            if(j > i) {
                float temp = real[i];
                real[i] = real[j];
                real[j] = temp;
                temp = imag[i];
                imag[i] = imag[j];
                imag[j] = temp;
            }
        }
        
        // Cooley-Tukey decimation-in-time radix-2 Fft
        for(int size = 2; size <= n; size *= 2) {
            int halfsize = size / 2;
            // k advances by n/size, so at size = n every table entry is used, and at size = 2 only
            // index 0.
            int tableStep = n / size;
            for(int i = 0; i < n; i += size) {
                for(int j = i, k = 0; j < i + halfsize; j++, k += tableStep) {
                    // tp is the upper element times (cos − i·sin); the upper slot gets x[j] − tp
                    // before x[j] itself is updated, so both outputs use the old x[j].
                    float tpre =  real[j + halfsize] * cosTable[k] + imag[j + halfsize] * sinTable[k];
                    float tpim = -real[j + halfsize] * sinTable[k] + imag[j + halfsize] * cosTable[k];
                    real[j + halfsize] = real[j] - tpre;
                    imag[j + halfsize] = imag[j] - tpim;
                    real[j] += tpre;
                    imag[j] += tpim;
                }
            }
            if (size == n){
	        	return;
	        }
        }
	}
	
	/**
	 * 任意の長さのフーリエ変換である Bluestein's FFT  algorithm
	 * （2のべき乗以外も対応）を行う
	 * @param real 実部
	 * @param imag 虚部
	 */
	private static void bluesteinTransform(float[] real, float[] imag)
	{
		int n = real.length;
	    // m is a power of two of at least 2n+2, room for the length 2n−1 linear convolution
	    // without wrap-around. For n = 5, highestOneBit(11) is 8, so m = 16.
	    int m = Integer.highestOneBit(n * 2 + 1) << 1;
	
	    // 三角関数テーブル
	    float[] cosTable = new float[n];
	    float[] sinTable = new float[n];
	    for (int i = 0; i < n; i++){
	        // The chirp angle π·i²/n repeats every 2n in i², so i² is reduced mod 2n in long
	        // arithmetic; n = 5, i = 3 gives 9.
	        int j = (int)(((long)i * i) % (n * 2)); // This is more accurate than j = i * i
	        cosTable[i] = (float)Math.cos(Math.PI * j / n);
	        sinTable[i] = (float)Math.sin(Math.PI * j / n);
	    }
	
	    // バッファを作成
	    float[] areal = new float[m];
	    float[] aimag = new float[m];
	    for (int i = 0; i < n; i++){
	        // Input times the conjugate chirp; entries n through m−1 stay zero as padding.
	        areal[i] =  real[i] * cosTable[i] + imag[i] * sinTable[i];
	        aimag[i] = -real[i] * sinTable[i] + imag[i] * cosTable[i];
	    }
	    float[] breal = new float[m];
	    float[] bimag = new float[m];
	    breal[0] = cosTable[0];
	    bimag[0] = sinTable[0];
	    for (int i = 1; i < n; i++){
	    	// The chirp is mirrored to m − i so the circular convolution sees it at negative
	    	// offsets.
	    	breal[i] = breal[m - i] = cosTable[i];
            bimag[i] = bimag[m - i] = sinTable[i];
	    }
	    
	    // 畳み込み
	    float[] creal = new float[m];
	    float[] cimag = new float[m];
	    circularConvolve(areal, aimag, breal, bimag, creal, cimag);
	
	    // テーブルと畳み込まれたデータをかける
	    for (int i = 0; i < n; i++){
	        // Multiplying by the conjugate chirp again gives output i, written over the caller's
	        // arrays.
	        real[i] =  creal[i] * cosTable[i] + cimag[i] * sinTable[i];
	        imag[i] = -creal[i] * sinTable[i] + cimag[i] * cosTable[i];
	    }
	}
	
	/**
	 * 実数列どうしの巡回畳み込みを計算する
	 * @param xvec 入力1
	 * @param yvec 入力2
	 * @param outvec 畳み込みの結果
	 */
	private static void circularConvolveAlloc(float[] xvec, float[] yvec, float[] outvec)
	{
		int n = xvec.length;
	    // Fresh imaginary arrays make both inputs real; the imaginary result is discarded.
	    circularConvolve(xvec, new float[n], yvec, new float[n], outvec, new float[n]);
	}
	
	/**
	 * 複素数列どうしの巡回畳み込みを高速フーリエ変換で計算する
	 * @param areal 入力1の実部
	 * @param aimag 入力1の虚部
	 * @param breal 入力2の実部
	 * @param bimag 入力2の虚部
	 * @param creal 結果の実部
	 * @param cimag 結果の虚部
	 */
	private static void circularConvolve(float[] areal, float[] aimag, float[] breal, float[] bimag, float[] creal, float[] cimag)
	{
		int n = areal.length;
	    // Both inputs are transformed in place and overwritten; all six arrays are assumed to have
	    // length n.
	    transform(areal, aimag);
	    transform(breal, bimag);
	    for (int i = 0; i < n; i++){
	    	// Pointwise complex product; temp keeps the old areal[i] that the imaginary part still
	    	// needs.
	    	float temp = areal[i] * breal[i] - aimag[i] * bimag[i];
	        aimag[i] = aimag[i] * breal[i] + areal[i] * bimag[i];
	        areal[i] = temp;
	    }
	    inverseTransform(areal, aimag);
	    for (int i = 0; i < n; i++){  // スケーリング
	    	creal[i] = areal[i] / n;
	    	cimag[i] = aimag[i] / n;
	    }
	}
	
	/**
	 * データの左半分と右半分の入れ替えを行う
	 * @param array 入れ替えを行うデータ
	 */
	public static void rotateHalf(float[] array, Direction rotateDirection){
		
		// Forward moves the last length/2 elements to the front, so [a b c d e] becomes [d e a b
		// c]. Backward moves the first length/2 elements to the end, so it undoes Forward.
		// Length 0 passes through the loops unchanged.
		if(array.length == 1) return;
		
		// Reads come from a copy because the writes go into the same array.
		float[] temp = array.clone();
		int halfLength = array.length/2;
		
		if(rotateDirection == Direction.Forward){
			
			int counter = 0;
			
			for(int i = array.length - halfLength; i < array.length; i++){
				
				array[counter] = temp[i];
				counter++;
			}
			
			for(int i = 0; i < array.length - halfLength; i++){
				
				array[counter] = temp[i];
				counter++;
			}
		}
		else{
			
			int counter = 0;
			
			for(int i = array.length - halfLength; i < array.length; i++){
				
				array[i] = temp[counter];
				counter++;
			}
			
			for(int i = 0; i < array.length - halfLength; i++){
				
				array[i] = temp[halfLength + i];
			}
		}
	}
	
	/**
	 * データの左半分と右半分の入れ替えを行う
	 * @param array 入れ替えを行うデータ
	 */
	public static void rotateHalf(Object[] array, Direction rotateDirection){
		
		if(array.length == 1) return;
		
		// Same rotation as the float version; the clone is shallow, so element references move and
		// no element is copied.
		Object[] temp = array.clone();
		int halfLength = array.length/2;
		
		if(rotateDirection == Direction.Forward){
			
			int counter = 0;
			
			for(int i = array.length - halfLength; i < array.length; i++){
				
				array[counter] = temp[i];
				counter++;
			}
			
			for(int i = 0; i < array.length - halfLength; i++){
				
				array[counter] = temp[i];
				counter++;
			}
		}
		else{
			
			int counter = 0;
			
			for(int i = array.length - halfLength; i < array.length; i++){
				
				array[i] = temp[counter];
				counter++;
			}
			
			for(int i = 0; i < array.length - halfLength; i++){
				
				array[i] = temp[halfLength + i];
			}
		}
	}
}
