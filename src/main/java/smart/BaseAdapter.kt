/*
 * A subclass provides only convert, which fills one row from its item. onCreateViewHolder finds
 * the binding's static inflate(LayoutInflater, ViewGroup, boolean) by reflection, and
 * onBindViewHolder wires the row click and then calls convert. The list is read live, so changes
 * to it need a matching notify call.
 */
package smart

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * RecyclerView adapter whose rows are the view binding VB, made from the subclass's type argument.
 */
abstract class BaseAdapter<VB : ViewBinding, T>(val context: Context, val list: List<T>) :
    RecyclerView.Adapter<BaseAdapter.Holder<VB>>() {

    class Holder<VB : ViewBinding>(val v: VB) : RecyclerView.ViewHolder(v.root)

    private var itemClickListener: ((Int) -> Unit)? = null

    abstract fun convert(v: VB, t: T, position: Int)

    fun setItemClickListener(listener: (Int) -> Unit) {
        itemClickListener = listener
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder<VB> {
        // VB must be the first concrete type argument of a direct subclass, or this cast fails.
        val clazz = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VB>
        val inflate = clazz.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
        // attachToParent is false because RecyclerView adds each row itself.
        return Holder(inflate.invoke(null, LayoutInflater.from(context), parent, false) as VB)
    }

    override fun onBindViewHolder(holder: Holder<VB>, position: Int) {
        // The listener is read at click time, so setItemClickListener also works for rows that are
        // already bound; the position is the one given at bind time.
        holder.itemView.setOnClickListener { itemClickListener?.invoke(position) }
        convert(holder.v, list[position], position)
    }

    override fun getItemCount(): Int = list.size
}
