package jp.lorrevan.wajin.gizmorph.complex;

/**
 * Mutable complex number in float precision. Static add, subtract, multiply, divide and pow return
 * a new object and leave their arguments as they are; the instance methods of the same names
 * change this object.
 */
public class Complex
{
	public float real;
	public float imag;
	
	public Complex()
	{
		real = 0.0f;
		imag = 0.0f;
	}
	
	public Complex(float real, float imag)
	{
		this.real = real;
		this.imag = imag;
	}
	
	public Complex(Complex rhs)
	{
		this.real = rhs.real;
		this.imag = rhs.imag;
	}
	
	/**
	 * 絶対値
	 * @return Math.sqrt(real * real + imag * imag) 
	 */
	public float abs(){
		// The squares are taken in float, so a part larger in size than about 1.8e19 overflows to
		// Infinity, even when the true magnitude would fit.
		return (float)Math.sqrt(real * real + imag * imag);
	}
	
	/**
	 * 絶対値の2乗
	 * @return 絶対値の2乗
	 */
	public float normSquared(){
		return real * real + imag * imag;
	}
	
	/**
	 * 偏角
	 * @return Math.atan2(imag, real)
	 */
	public float arg(){
		// Radians, in the range -π to π.
		return (float)Math.atan2(imag, real);
	}
	
	/**
	 * 複素数の実数部分だけ抜き出す
	 * @param a 抜き出す元となる配列
	 * @return b 抜き出された実数部分
	 */
	public static float[] realParts(Complex[] a){
		float[] b = new float[a.length];
		for(int i = 0; i < b.length; i++){
			b[i] = a[i].real;
		}
		return b;
	}
	
	/**
	 * 複素数の虚数部分だけ抜き出す
	 * @param a 抜き出す元となる配列
	 * @return b 抜き出された虚数部分
	 */
	public static float[] imagParts(Complex[] a){
		float[] b = new float[a.length];
		for(int i = 0; i < b.length; i++){
			b[i] = a[i].imag;
		}
		return b;
	}
	
	/**
	 * 複素数の実数部分だけ抜き出す
	 * @param a 抜き出す元となる配列
	 * @return b 抜き出された実数部分
	 */
	public static float[][] realParts(Complex[][] a){
		// Assumes a non-empty rectangular array, since every row is read with the length of row 0.
		// An empty outer array or a shorter row throws, and extra entries in longer rows are
		// ignored.
		float[][] b = new float[a.length][a[0].length];
		for(int i = 0; i < b.length; i++){
			for(int j = 0; j < b[0].length; j++){
				b[i][j] = a[i][j].real;			
			}
		}
		return b;
	}
	
	/**
	 * 複素数の虚数部分だけ抜き出す
	 * @param a 抜き出す元となる配列
	 * @return b 抜き出された虚数部分
	 */
	public static float[][] imagParts(Complex[][] a){
		// Same rectangular rule as realParts(Complex[][]).
		float[][] b = new float[a.length][a[0].length];
		for(int i = 0; i < b.length; i++){
			for(int j = 0; j < b[0].length; j++){
				b[i][j] = a[i][j].imag;				
			}
		}
		return b;
	}
	
	/**
	 * 複素数の実部と虚部を入れ替える
	 * @param z 入れ替える複素数
	 */
	public static void swap(Complex z){
		// Changes z in place, so every holder of this object sees the swap.
		float temp = z.real;
		z.real = z.imag;
		z.imag = temp;
	}
	
	/**
	 * 複素数配列の実部と虚部を入れ替える
	 * @param z 入れ替える複素数配列
	 */
	public static void swapParts(Complex[] z){
		for(int i = 0; i < z.length; i++){
			// Stores a new object in each slot instead of changing the old one, so other
			// references to the old elements keep the unswapped values.
			z[i] = new Complex(z[i].imag, z[i].real);
		}
	}

	/**
	 * 複素数の2次元配列の実部と虚部を入れ替える
	 * @param z 入れ替える複素数の2次元配列
	 */
	public static void swapParts(Complex[][] z){
		for(int i = 0; i < z.length; i++){
			// Same rectangular rule as realParts(Complex[][]).
			for(int j = 0; j < z[0].length; j++){
				z[i][j] = new Complex(z[i][j].imag, z[i][j].real);
			}
		}
	}
	
	/**
	 * 複素数の絶対値を求める
	 * @param z 絶対値を求める複素数
	 * @return magnitude(z)
	 */
	public static float abs(Complex z){
		return magnitude(z);
	}
	
	/**
	 * 複素数の絶対値をまとめて求める
	 * @param a 絶対値を求める複素数配列
	 * @return b 元要素の絶対値を集めた配列
	 */
	public static float[] magnitudes(Complex[] a){
		float[] b = new float[a.length];
		for(int i = 0; i < b.length; i++){
			b[i] = a[i].abs();
		}
		return b;
	}
	
	/**
	 * 複素数の絶対値をまとめて求める
	 * @param a 絶対値を求める複素数の2次元配列
	 * @return b 元要素の絶対値を集めた2次元配列
	 */
	public static float[][] magnitudes(Complex[][] a){
		// Same rectangular rule as realParts(Complex[][]).
		float[][] b = new float[a.length][a[0].length];
		for(int i = 0; i < b.length; i++){
			for(int j = 0; j < b[0].length; j++){
				b[i][j] = a[i][j].abs();
			}
		}
		return b;
	}
	
	/**
	 * 複素数の加算を行う
	 * @param z 加算を行う複素数
	 * @param w 加数となる複素数
	 * @return w + z の複素数
	 */
	public static Complex add(Complex z, Complex w){
		return new Complex(z.real + w.real, z.imag + w.imag);
	}
	
	/**
	 * 実数を加数とした加算を行う
	 * @param z 加算を行う複素数
	 * @param w 加数となる実数
	 * @return w + z の複素数
	 */
	public static Complex add(Complex z, float w){
		return new Complex(z.real + w, z.imag);
	}
	
	/**
	 * 実数を加数とした加算を行う
	 * @param w 加数となる実数
	 */
	public void add(float w){
		this.real += w;
	}
	
	/**
	 * 複素数の減算を行う
	 * @param z 減算を行う複素数
	 * @param w 減数となる複素数
	 * @return z - w の複素数
	 */
	public static Complex subtract(Complex z, Complex w){
		return new Complex(z.real - w.real, z.imag - w.imag);
	}
	
	/**
	 * 実数を減数とした減算を行う
	 * @param z 減算を行う複素数
	 * @param w 減数となる実数
	 * @return z - w の複素数
	 */
	public static Complex subtract(Complex z, float w){
		return new Complex(z.real - w, z.imag);
	}
	
	/**
	 * 実数を減数とした減算を行う
	 * @param w 減数となる実数
	 */
	public void subtract(float w){
		this.real -= w;
	}
	
	/**
	 * 複素数の絶対値を求める
	 * @return 複素数の絶対値
	 */
	public static float magnitude(Complex z)
	{
	    return (float)Math.sqrt(z.real * z.real + z.imag * z.imag);
	}
	
	/**
	 * 複素数の乗算を行う
	 * @param z 乗算を行う複素数
	 * @param w 乗数となる複素数
	 * @return w * z の複素数
	 */
	public static Complex multiply(Complex z, Complex w)
	{
		float tReal = z.real, tImag = z.imag;
		float iReal = w.real, iImag = w.imag;
	    return new Complex(tReal * iReal - tImag * iImag, tReal * iImag + tImag * iReal);
	}
	
	/**
	 * 実数を乗数とした乗算を行う
	 * @param z 乗算を行う複素数
	 * @param w 乗数となる実数
	 * @return w * z の複素数
	 */
	public static Complex multiply(Complex z, float w)
	{
		return new Complex(z.real * w, z.imag * w);
	}
	
	/**
	 * 実数を乗数とした乗算を行う
	 * @param w 乗数となる実数
	 */
	public void multiply(float w)
	{
		this.real *= w;
		this.imag *= w;
	}
	
	/**
	 * 複素数の除算を行う
	 * @param z 除算を行う複素数
	 * @param w 除数となる複素数
	 * @return z / w の複素数
	 */
	public static Complex divide(Complex z, Complex w)
	{
	    // Multiplies top and bottom by the conjugate of w. Because conj.imag is -w.imag, the
	    // divisor works out to w.real² + w.imag². Example: (1+2i)/(3+4i) gives tReal 11, tImag 2
	    // and divisor 25, so 0.44+0.08i. A zero w gives a zero divisor and Infinity or NaN parts;
	    // no exception is thrown.
	    Complex conj = conjugate(w);

	    float tReal = z.real * conj.real + z.imag * conj.imag * -1;
	    float tImag = z.real * conj.imag + z.imag * conj.real;

	    float divisor = w.real * conj.real + w.imag * conj.imag * -1;

	    return new Complex(tReal / divisor, tImag / divisor);
	}
	
	/**
	 * 複素数の除算を行う
	 * @param w 除数となる複素数
	 */
	public void divide(Complex w)
	{
	    Complex conj = conjugate(w);

	    float tReal = this.real * conj.real + this.imag * conj.imag * -1;
	    float tImag = this.real * conj.imag + this.imag * conj.real;

	    float divisor = w.real * conj.real + w.imag * conj.imag * -1;
	    
	    this.real = tReal / divisor;
	    this.imag = tImag / divisor;
	}
	
	/**
	 * 実数を除数とした除算を行う
	 * @param z 除算を行う複素数
	 * @param w 除数となる実数
	 * @return z / w の複素数
	 */
	public static Complex divide(Complex z, float w)
	{
		// A zero w gives Infinity or NaN parts; no check is made.
		return new Complex(z.real / w, z.imag / w);
	}
	
	/**
	 * 実数を除数とした除算を行う
	 * @param w 除数となる実数
	 */
	public void divide(float w)
	{
		if(w == 0){
			try {
				throw new ArithmeticException("Can not divide by zero.");
			} catch (Exception e){
				e.printStackTrace();
			}			
		}
		this.real /= w;
		this.imag /= w;
	}
	
	/**
	 * 複素数の累乗を行う
	 * @param z 累乗の底となる複素数
	 * @param exponent 累乗の指数となる実数
	 * @return z の exponent 乗
	 */
	public static Complex pow(Complex z, float exponent)
	{
		float r = (float)Math.pow(z.abs(), exponent);
		float a = z.arg();
		float x = r * (float)Math.cos(exponent * a);
		float y = r * (float)Math.sin(exponent * a);
	    return new Complex(x, y);
	}
	
	/**
	 * 複素数の累乗を行う
	 * @param exponent 累乗の指数となる実数
	 */
	public void pow(float exponent)
	{
		float r = (float)Math.pow(this.abs(), exponent);
		float a = this.arg();
		this.real = r * (float)Math.cos(exponent * a);
		this.imag = r * (float)Math.sin(exponent * a);
	}
	
	/**
	 * 複素数の対数をとる
	 * @param z 対数をとる複素数
	 * @return log(z) の複素数
	 */
	 public static Complex log(Complex z){
		 Complex w = new Complex();
	      
		// The loop body runs once, and break keeps only the first case that matches. On the
		// positive real axis and on the imaginary axis the angle is set exactly (0 or ±π/2)
		// instead of going through atan2. A zero input takes the second case and yields -Infinity
		// with imaginary part -π/2.
		for ( ; ; ){
	    	  if (z.real > 0.0 && z.imag == 0.0){
	    		  w.real = (float)Math.log(z.real);
	              w.imag = 0.0f;
	              break;
	          }
	          if (z.real == 0.0){
	    	      if (z.imag > 0.0){
	    	          w.real = (float)Math.log(z.imag);
	    	          w.imag = (float)Math.PI / 2.0f;
	    	          break;
	    	      }
	    	      else{
	    	         w.real = (float)Math.log(-z.imag);
	    	         w.imag = -(float)Math.PI / 2.0f;
	    	         break;
	    	      }
	    	  }
	    	  w.real = (float)Math.log(z.abs());
	    	  w.imag = (float)Math.atan2(z.imag, z.real);
	    	  break;
	      }
	      return w;
	 }
	
	/**
	 * 複素数の指数をとる
	 * @param  z 指数をとる複素数
	 * @return exp(z)の複素数
	 */
	public static Complex exp(Complex z){
		// Computes e^(x+iy) = e^x (cos y + i sin y). For example, exp(iπ) comes out close to -1 +
		// 0i.
		return Complex.multiply(new Complex((float)Math.exp(z.real), 0.0f), new Complex((float)Math.cos(z.imag), (float)Math.sin(z.imag)));
	}
	
	/**
	 * 複素数の正弦をとる
	 * @param  z 正弦をとる複素数
	 * @return sin(z)の複素数
	 */
	public static Complex sin(Complex z){
		Complex w = new Complex();
		
	    // For real input, the imaginary part is set to exactly 0 rather than computed.
	    if (z.imag == 0.0){
	    	w.real = (float)Math.sin(z.real);
	    	w.imag = 0.0f;
	    }
	    else{
	    	w.real = (float)Math.sin(z.real) * (float)Math.cosh(z.imag);
	    	w.imag = (float)Math.cos(z.real) * (float)Math.sinh(z.imag);
	    }
	    return w;
	}
	
	/**
	 * 複素数の余弦をとる
	 * @param z 余弦をとる複素数
	 * @return cos(z)の複素数
	 */
	public static Complex cos(Complex z){
		Complex w = new Complex();
		
	    // For real input, the imaginary part is set to exactly 0 rather than computed.
	    if (z.imag == 0.0){
	    	w.real = (float)Math.cos(z.real);
	    	w.imag = 0.0f;
	    }
	    else{
	    	w.real = (float)Math.cos(z.real) * (float)Math.cosh(z.imag);
	    	w.imag = (float)-Math.sin(z.real) * (float)Math.sinh(z.imag);
	    }
	    return w;
	}
	
	/**
	 * 複素数の正接をとる
	 * @param z 正接をとる複素数
	 * @return tan(z)の複素数
	 */
	public static Complex tan(Complex z){
		Complex w = new Complex();
		
	    if (z.imag == 0.0){
	    	w.real = (float)Math.tan(z.real);
	    	w.imag = 0.0f;
	    }
	    else{
	    	// Uses tan(x+iy) = (sin 2x + i sinh 2y) / (cos 2x + cosh 2y). Here y is nonzero, so
	    	// cosh 2y is above 1 and the denominator stays positive.
	    	float real2 = 2.0f * z.real;
	    	float imag2 = 2.0f * z.imag;
	    	float x = (float)Math.cos(real2) + (float)Math.cosh(imag2);
	    	w.real = (float)Math.sin(real2) / x;
	    	w.imag = (float)Math.sinh(imag2) / x;
	    }
	    return w;
	}
	
	/**
	 * 複素数の共役複素数に変換する
	 */
	public void conjugate() {
	    this.imag = this.imag * -1;
	}
	
	/**
	 * a + bi を a - bi に変換する
	 * @param z 共役複素数に変換する複素数
	 * @return 共役複素数
	 */
	public static Complex conjugate(Complex z)
	{
		return new Complex(z.real, z.imag * -1);
	}
	
	/**
	 * 文字列表記
	 */
	@Override
	public String toString()
	{
	    // A negative imag already prints its own minus sign, so only the non-negative case adds
	    // '+'. This gives "1.0 +2.0i" versus "1.0 -2.0i".
	    if(imag >= 0)
	        return real + " +" + imag + "i";
	    else
	        return real + " " + imag + "i";
	}
}
